/*
 * Holds upload settings taken by position from a string array. Indexes 1 to 7 give type, number,
 * buckName, buckDomain, endPoint, objectName and callbackJs, and index 0 is not read. getImageUrl
 * and getVideoUrl build object keys by joining objectName, a fixed "Image/" or "Video/" folder and
 * a file name.
 */
package com.belvivo.dataschool.data;

import com.belvivo.dataschool.util.DsLog;

/*
* 文件及图片上传配置数据类
* */
public class OssConfig {
    private static final String TAG = "p";
    private int type;
    private int number;
    private String buckName;
    private String buckDomain;
    private String endPoint;
    private String objectName;
    private String callbackJs;

    /**
     * Needs at least 8 entries and integer text at indexes 1 and 2; otherwise the array access or
     * Integer.valueOf throws out of the constructor.
     */
    public OssConfig(String[] configList) {
        type = Integer.valueOf(configList[1]);
        number = Integer.valueOf(configList[2]);
        buckName = configList[3];
        buckDomain = configList[4];
        endPoint = configList[5];
        objectName = configList[6];
        // Only one leading slash is dropped: "/up/" becomes "up/", and getImageUrl("a.jpg") then
        // returns "up/Image/a.jpg".
        if (objectName.startsWith("/")) {
            objectName = objectName.substring(1);
        }
        callbackJs = configList[7];
    }

    public String getImageUrl(String imageName) {
        // No separator is added, so objectName needs its own trailing slash: "up" would give
        // "upImage/a.jpg".
        return objectName + "Image/" + imageName;
    }

    public void logConfig() {
        DsLog.logInfo(TAG, "type = " + type);
        DsLog.logInfo(TAG, "number = " + number);
        DsLog.logInfo(TAG, "buckName = " + buckName);
        DsLog.logInfo(TAG, "buckDomain = " + buckDomain);
        DsLog.logInfo(TAG, "endPoint = " + endPoint);
        DsLog.logInfo(TAG, "objectName = " + objectName);
        DsLog.logInfo(TAG, "callbackJS = " + callbackJs);
    }

    public String getBuckDomain() {
        return buckDomain;
    }

    public String getVideoUrl(String videoName) {
        return objectName + "Video/" + videoName;
    }

    public String getBuckName() {
        return buckName;
    }

    public String getCallbackJs() {
        return callbackJs;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public int getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }
}
