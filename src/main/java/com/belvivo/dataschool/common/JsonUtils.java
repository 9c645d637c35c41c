package com.belvivo.dataschool.common;

import com.belvivo.dataschool.util.DsLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 解析工具，使用 try-catch 包围以避免解析错误
 */

public class JsonUtils {

    /**
     * Used only as the log tag.
     */
    private static final String TAG = "g";

    /**
     * 查询 json double 值
     * @param jsonObj 父节点
     * @param property 要查询的键值
     * @param defVal 默认值
     * @return double 数值
     */
    public static double getDouble(JSONObject jsonObj, String property, double defVal) {
        if (jsonObj != null) {
            try {
                // A missing key or a value that cannot be converted returns defVal, and the error
                // is only logged.
                return jsonObj.getDouble(property);
            } catch (JSONException e) {
                DsLog.logTrace(TAG, "getDouble(" + property + "), " + e.toString());
            }
        }

        return defVal;
    }

    /**
     * 查询 json int 值
     * @param jsonObj 父节点
     * @param property 要查询的键值
     * @param defVal 默认值
     * @return int 数值
     */
    public static int getInt(JSONObject jsonObj, String property, int defVal) {
        if (jsonObj != null) {
            try {
                return jsonObj.getInt(property);
            } catch (JSONException e) {
                DsLog.logTrace(TAG, "getInt(" + property + "), " + e.toString());
            }
        }

        return defVal;
    }

    /**
     * 查询 json string值
     * @param jsonObj 父节点
     * @param property 要查询的键值
     * @param defVal 默认值
     * @return string 字符串
     */
    public static String getString(JSONObject jsonObj, String property, String defVal) {
        String strVal = defVal;
        if (jsonObj != null) {
            try {
                // getString converts non-string values to text, so a number comes back in its
                // string form.
                strVal = jsonObj.getString(property);
            } catch (JSONException e) {
                DsLog.logTrace(TAG, "getString(" + property + "), " + e.toString());
            }

            // Empty strings and the literal text "null", which JSON null becomes, are both
            // replaced by defVal; a null jsonObj also yields defVal.
            if (strVal != null && strVal.length() == 0) {
                strVal = defVal;
            }
            // 对于值为“null”的容错处理
            if (strVal != null && strVal.equals("null")) {
                strVal = defVal;
            }
        }

        return strVal;
    }

    /**
     * 查询 json array 值
     * @param jsonObj 父节点
     * @param property 要查询的数组
     * @return JSONArray对象
     */
    public static JSONArray getJSONArray(JSONObject jsonObj, String property) {
        JSONArray jsonArray = null;
        if (jsonObj != null) {
            // Returns null rather than throwing when the key is missing or the value is not an
            // array.
            jsonArray = jsonObj.optJSONArray(property);
            if (jsonArray == null) {
                DsLog.logInfo(TAG, "getJSONArray, result is null, query = " + property);
            }
        } else {
            DsLog.logTrace(TAG, "getJSONArray, object is null, query" + property);
        }

        return jsonArray;
    }
    
    /**
     * 查询 json boolean 值
     * @param jsonObj 父节点
     * @param property 要查询的键值
     * @param defVal 默认值
     * @return boolean 值
     */
    public static boolean getBoolean(JSONObject jsonObj, String property, boolean defVal) {
        if (jsonObj != null) {
            try {
                return jsonObj.getBoolean(property);
            } catch (JSONException e) {
                DsLog.logTrace(TAG, "getBoolean(" + property + "), " + e.toString());
            }
        }

        return defVal;
    }
    
    /**
     * 查询 json object 对象
     * @param jsonObj 父节点
     * @param property 要查询的对象
     * @return JSONObject对象
     */
    public static JSONObject getJSONObject(JSONObject jsonObj, String property) {
        JSONObject json = null;
        if (jsonObj != null) {
            // Returns null when the key is missing or the value is not an object.
            json = jsonObj.optJSONObject(property);
            if (json == null) {
                DsLog.logInfo(TAG, "getJSONObject, result is null, query = " + property);
            }
        } else {
            DsLog.logTrace(TAG, "getJSONObject, object is null, query = " + property);
        }

        return json;
    }
}
