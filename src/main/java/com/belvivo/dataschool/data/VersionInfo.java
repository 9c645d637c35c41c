package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

/**
 * 软件版本信息数据类
 */
public class VersionInfo {
    private final static String TAG = "e";
    private String versionName;
    private String url;

    public VersionInfo(JSONObject data) {
        versionName = JsonUtils.getString(data, "version_number", "0");
        url = JsonUtils.getString(data, "url", "");
    }

    public String getUrl() {
        return url;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Compares this version with another part by part, as numbers between the dots, so "1.10" is
     * newer than "1.9". A missing part or one that is not a number counts as 0. Returns a positive
     * number when this version is the newer one.
     */
    public int compareTo(String otherVersionName) {
        String[] parts = versionName.split("\\.");
        String[] otherParts = otherVersionName.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int diff = Integer.compare(getPart(parts, i), getPart(otherParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private int getPart(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            DsLog.logTrace(TAG, e.toString());
            return 0;
        }
    }
}
