/*
 * Holds a class's name, principal, phone number and a URL read from JSON, and writes the same four
 * keys back through toJson. The URL is resolved through AppHelper.resolvePath when it is read, so
 * toJson writes the resolved form, not the raw value.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;

/**
 * 班级信息数据类
 */
public class ClassInfo {
    private String className;
    private String principal;
    private String phoneNum;
    private String url;

    public ClassInfo(JSONObject content) {
        className = JsonUtils.getString(content, "ClassName", "");
        principal = JsonUtils.getString(content, "Principal", "");
        phoneNum = JsonUtils.getString(content, "PhoneNum", "");
        // A missing URL is passed on as an empty string.
        String tempUrl = JsonUtils.getString(content, "URL", "");
        url = AppHelper.resolvePath(tempUrl);
    }

    public String getClassName() {
        return className;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ClassName", className);
            jsonObject.put("Principal", principal);
            jsonObject.put("PhoneNum", phoneNum);
            jsonObject.put("URL", url);
        } catch (JSONException e) {
            // Printed only; the object is returned with whatever keys were set before the failure.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
