/*
 * Builds a member record from a server JSON object and writes it back under the same keys. Parsing
 * adjusts the data: refId is lowercased, one specific name is swapped for a fixed display name,
 * and a non-empty Tag is appended to the name in parentheses.
 */
package com.belvivo.dataschool.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class Member {
    /** 显示名称。 */
    private String name;
    /** 唯一标志。 */
    private String refId;
    /** 成员Key。 */
    private String key;
    /** 密码。 */
    private String password;
    /** 标签。 */
    private String tag;

    public Member(JSONObject data) {
        name = JsonUtils.getString(data, "MemberName", "");
        // 替换特定名称。
        if (name.equals("小学")) {
            name = "示例学堂";
        }

        // Lowercased on read, and toJson writes this lowercased form back.
        refId = JsonUtils.getString(data, "MemberRefId", "").toLowerCase();
        key = JsonUtils.getString(data, "MemberKey", "");
        password = JsonUtils.getString(data, "MemberPW", "");
        tag = JsonUtils.getString(data, "Tag", "");

        // Example: name "Class 1" with tag "A" becomes "Class 1(A)". The endsWith check stops
        // "(A)" from being added twice when the object is rebuilt from toJson output, which
        // already stores the suffixed name.
        if (!TextUtils.isEmpty(tag) && !name.endsWith("(" + tag + ")")) {
            name += "(" + tag + ")";
        }
    }

    public String getName() {
        return name;
    }

    public String getRefId() {
        return refId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (refId != null) {
                json.put("MemberRefId", refId);
            }

            if (name != null) {
                json.put("MemberName", name);
            }

            if (key != null) {
                json.put("MemberKey", key);
            }

            if (password != null) {
                json.put("MemberPW", password);
            }

            if (tag != null) {
                json.put("Tag", tag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
