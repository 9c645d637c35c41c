package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class DocumentDraft {
    String title;
    String draftRefId;
    String date;

    /**
     * Each missing field becomes an empty string.
     */
    public DocumentDraft(JSONObject jsonObject){
        title = JsonUtils.getString2(jsonObject, "Title", "");
        draftRefId = JsonUtils.getString2(jsonObject, "APPDocResourceDraftRefId", "");
        date = JsonUtils.getString2(jsonObject, "Date", "");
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
