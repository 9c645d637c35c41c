/*
 * Turns a JSON server reply of the form {"head":{"errorCode":...,"msg":...},"body":...} into an
 * error code, a message and a body that is either an object or an array. All parsing happens once
 * in the constructor, and the getters only return its results. Text that is not valid JSON leaves
 * errorCode at 0, both bodies null and the exception text as the message.
 */
package com.belvivo.dataschool.common;

import android.util.Log;

import com.belvivo.dataschool.util.DsLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器响应信息
 */

public class HttpResponse {

    private static final String TAG = "h";
    //响应体
    private JSONObject body = null;
    //响应体数组
    private JSONArray bodyArray = null;
    //错误码，默认为失败
    private int errorCode = 0;
    //错误信息描述
    private String message = "\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5";

    /**
     * 解析服务器返回的响应信息
     * @param httpResponse http响应内容
     */
    public HttpResponse(String httpResponse) {
        DsLog.logInfo(TAG, "httpResponse = " + httpResponse);
        try {
            // 1.解析头部信息
            JSONObject jsObject = new JSONObject(httpResponse);
            JSONObject head = JsonUtils.getJSONObject(jsObject, "head");
            // With no head object, getJSONObject returns null, so errorCode falls back to 0 and
            // message falls back to the fixed default.
            errorCode = JsonUtils.getInt(head, "errorCode", 0);
            message = JsonUtils.getString(head, "msg", "\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");

            // 2.1 解析消息体
            body = JsonUtils.getJSONObject(jsObject, "body");
            // 2.2 解析数组消息体
            if (body == null) {
                // Tried only when body is not an object, so at most one of body and bodyArray ends
                // up non-null.
                bodyArray = JsonUtils.getJSONArray(jsObject, "body");
            }
            
            // 3 打印信息
            if (10000 != errorCode) {
                Log.e(TAG, "error code = " + errorCode); // 输出红色日志
            }
        } catch (JSONException e) {
            message = e.toString();
        } catch (Exception e){
            Log.e(TAG, e.toString()); // 输出红色日志
            e.printStackTrace();
        }
    }

    public JSONObject getBody() {
        return body;
    }

    public JSONArray getBodyArray() {
        return bodyArray;
    }
    
    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
