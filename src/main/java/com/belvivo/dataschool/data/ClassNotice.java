/*
 * Builds a class notice from a server JSON object: teacher details, title, text, date string,
 * image links, voice clips and read, unread, reply and marking counts. Relative teacher-icon and
 * image paths are prefixed with AppHelper.getServer(context). Each voice entry becomes a VoiceData
 * built with the same context. Entries that fail to read are logged and skipped, and missing
 * counts default to 0.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

/**
 * 班级通知条目数据类
 */
public class ClassNotice {
    private final static String TAG = "m";
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<VoiceData> voices = new ArrayList<>();
    private String classNoticeRefId;
    private String teacherName;
    private String teacherIcon;
    private String title;
    private String content;
    private String date;
    private int unreadCount;
    private int readCount;
    private int replyCount;
    private int markingCount;

    public ClassNotice(Context context, JSONObject content) {
        classNoticeRefId = JsonUtils.getString(content, "ClassNoticeRefId", "");
        JsonUtils.getString(content, "TeacherRefId", "");
        teacherName = JsonUtils.getString(content, "TeacherName", "");
        String tmpTeacherIcon = JsonUtils.getString(content, "TeacherIcon", "");
        // The test here is contains, not startsWith as for images, so any value with "http"
        // anywhere is kept as is. A value such as "/img/a.png" becomes the server address followed
        // by "/img/a.png", and an empty value stays empty.
        if (!TextUtils.isEmpty(tmpTeacherIcon) && !tmpTeacherIcon.contains("http")) {
            tmpTeacherIcon = AppHelper.getServer(context) + tmpTeacherIcon;
        }
        teacherIcon = tmpTeacherIcon;
        title = JsonUtils.getString(content, "Title", "");
        // The body text is read from strContent, not Content.
        this.content = JsonUtils.getString(content, "strContent", "");
        date = JsonUtils.getString(content, "Date", "");

        JSONArray imagesArray = JsonUtils.getJSONArray(content, "Imgs"); // 图片链接
        if (imagesArray != null && imagesArray.length() > 0) {
            for (int i = 0; i < imagesArray.length(); i++) {
                try {
                    String tmpImage = imagesArray.getString(i);
                    // Empty entries are added unchanged, without the server prefix, so the image
                    // list keeps one slot per readable array element.
                    if (!TextUtils.isEmpty(tmpImage) && !tmpImage.startsWith("http")) {
                        tmpImage = AppHelper.getServer(context) + tmpImage;
                    }
                    images.add(tmpImage);
                    // Logs each link after any prefixing.
                    DsLog.logInfo(TAG, tmpImage);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }

        JSONArray voiceArray = JsonUtils.getJSONArray(content, "Voices");
        if (voiceArray != null && voiceArray.length() > 0) {
            for (int i = 0; i < voiceArray.length(); i++) {
                try {
                    // getJSONObject throws for an element that isn't an object; that voice is
                    // logged and skipped while the rest are still added.
                    voices.add(new VoiceData(context, voiceArray.getJSONObject(i)));
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }

        // Each count defaults to 0 when its key is missing.
        unreadCount = JsonUtils.getInt(content, "Unread", 0);
        readCount = JsonUtils.getInt(content, "Read", 0);
        replyCount = JsonUtils.getInt(content, "Reply", 0);
        markingCount = JsonUtils.getInt(content, "Marking", 0);
    }

    public String getClassNoticeRefId() {
        return classNoticeRefId;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the internal list, not a copy; the same holds for getVoices.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    public int getMarking() {
        return markingCount;
    }

    public int getRead() {
        return readCount;
    }

    public int getReply() {
        return replyCount;
    }

    public String getTeacherIcon() {
        return teacherIcon;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTitle() {
        return title;
    }

    public int getUnread() {
        return unreadCount;
    }

    public ArrayList<VoiceData> getVoices() {
        return voices;
    }
}
