/*
 * Holds a numbered type and a text value for a contact entry. It is built from JSON, from a type
 * and a phone number, or empty and then filled by the setters. toJson writes Type as a decimal
 * string, so 3 becomes "3", while the JSON constructor reads Type with getInt and a default of 0.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * 联系人内容类
 */
public class ContentItem {
    private int type;
    private String content;

    public ContentItem(JSONObject item) {
        type = JsonUtils.getInt(item, "Type", 0);
        content = JsonUtils.getString(item, "Content", "");
    }

    /**
     * Leaves type at 0 and content null until the setters run.
     */
    public ContentItem() {
    }

    public ContentItem(int type, String phoneNum) {
        this.type = type;
        content = phoneNum;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Type", String.valueOf(type));
            jsonObject.put("Content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
