/*
 * Builds a student's homework report from a server JSON object and writes it back through toJson.
 * Relative icon and image paths are prefixed with AppHelper.getServer(context), and each voice
 * becomes a VoiceData built with the same context. An Appraise is made only when the JSON holds an
 * Appraise object. toJson writes the stored, already-prefixed values, so its output differs from
 * the input wherever paths were relative.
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
 * 作业上的作业报告数据类
 */
public class HomeworkReport {
    private final static String TAG = "n";
    private ArrayList<String> images = new ArrayList<>(); // 图片链接
    private ArrayList<VoiceData> voices = new ArrayList<>();
    private String jobRefId; // jobRefId
    private String studentRefId; // 用户RefId
    private String studentName; // 用户姓名
    private String studentIcon; // 用户图标
    private String title; // 作业主题
    private String content; // 作业内容
    private String date; // 提交日期
    private Appraise appraise; // 作业评语

    public HomeworkReport(Context context, JSONObject content) {
        jobRefId = JsonUtils.getString(content, "JobRefId", "");
        studentRefId = JsonUtils.getString(content, "StudentRefId", "");
        studentName = JsonUtils.getString(content, "StudentName", "");
        String tmpStudentIcon = JsonUtils.getString(content, "StudentIcon", "");
        // An empty icon stays empty, and a value that starts with "http" is kept; anything else
        // gets the server address in front.
        if (!TextUtils.isEmpty(tmpStudentIcon) && !tmpStudentIcon.startsWith("http")) {
            tmpStudentIcon = AppHelper.getServer(context) + tmpStudentIcon;
        }
        studentIcon = tmpStudentIcon;
        title = JsonUtils.getString(content, "Title", "");
        // Body text comes from strContent, and toJson writes it back under the same key.
        this.content = JsonUtils.getString(content, "strContent", "");
        date = JsonUtils.getString(content, "Date", "");

        JSONArray imagesArray = JsonUtils.getJSONArray(content, "Imgs");
        if (imagesArray != null && imagesArray.length() > 0) {
            for (int i = 0; i < imagesArray.length(); i++) {
                try {
                    String image;
                    // Images get no empty check, unlike the icon: an empty entry fails startsWith
                    // and becomes the server address alone. An element that can't be read is
                    // logged and skipped.
                    if (!imagesArray.getString(i).startsWith("http")) {
                        image = AppHelper.getServer(context) + imagesArray.getString(i);
                    } else {
                        image = imagesArray.getString(i);
                    }
                    images.add(image);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }

        JSONArray voiceArray = JsonUtils.getJSONArray(content, "Voices");
        if (voiceArray != null && voiceArray.length() > 0) {
            for (int i = 0; i < voiceArray.length(); i++) {
                try {
                    // Each voice object is turned into a VoiceData with the same context; a
                    // non-object element is logged and skipped.
                    voices.add(new VoiceData(context, voiceArray.getJSONObject(i)));
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }

        // When the key is missing or isn't an object, appraise stays null, getAppraise returns
        // null, and toJson leaves the Appraise key out.
        JSONObject tmpAppraise = JsonUtils.getJSONObject(content, "Appraise");
        if (tmpAppraise != null) {
            appraise = new Appraise(tmpAppraise);
        }
    }

    public Appraise getAppraise() {
        return appraise;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public String getJobRefId() {
        return jobRefId;
    }

    public String getContent() {
        return content;
    }

    public String getStudentIcon() {
        return studentIcon;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<VoiceData> getVoices() {
        return voices;
    }

    /**
     * Images and voices are written in list order, with each voice through VoiceData.toJson, so a
     * report read from JSON and written back keeps the same entries in the same order.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("JobRefId", jobRefId);
            jsonObject.put("StudentRefId", studentRefId);
            jsonObject.put("StudentName", studentName);
            jsonObject.put("StudentIcon", studentIcon);
            jsonObject.put("Date", date);
            jsonObject.put("Title", title);
            jsonObject.put("strContent", content);
            JSONArray imageArray = new JSONArray();
            for (int i = 0; i < images.size(); i++) {
                imageArray.put(images.get(i));
            }
            jsonObject.put("Imgs", imageArray);
            JSONArray voiceArray = new JSONArray();
            for (int i = 0; i < voices.size(); i++) {
                voiceArray.put(voices.get(i).toJson());
            }
            jsonObject.put("Voices", voiceArray);
            if (appraise != null) {
                jsonObject.put("Appraise", appraise.toJson());
            }
        } catch (JSONException e) {
            // Printed only; the object returned holds whatever keys were set before the failure.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
