/*
 * Holds a document draft's title, draft RefId and date text read from a JSON object; each missing
 * key gives an empty string. The fields are package-private, so classes in this package can read
 * or change them directly.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class DocumentDraft {
    String title;
    String draftRefId;
    String date;

    public DocumentDraft(JSONObject jsonObject){
        title = JsonUtils.getString(jsonObject, "Title", "");
        draftRefId = JsonUtils.getString(jsonObject, "APPDocResourceDraftRefId", "");
        date = JsonUtils.getString(jsonObject, "Date", "");
    }

    public String getDraftRefId() {
        return draftRefId;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }
}
