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
     * Returns 0 when versionName is not a number.
     */
    public float getVersionFloat() {
        float versionFloat = 0;
        try {
            // Version names like "1.10" parse as 1.1, so they compare lower than "1.9".
            versionFloat = Float.valueOf(versionName);
        } catch (NumberFormatException e) {
            DsLog.logTrace(TAG, e.toString() + ", sVersionName = " + versionName);
        }
        return versionFloat;
    }
}
