/*
 * Holds one chat message and converts it to and from a JSON object, using keys such as strContent
 * and strName for the text fields. The JSON constructor reads the same keys that toJson writes,
 * and a null text field comes back from a round trip in whatever form JsonUtils supplies for a
 * missing key. outgoing is not serialized, so a message rebuilt from JSON keeps outgoing at false.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * 
 * 聊天消息对象。
 * 
 */
public class ChatMessage {

    /** 显示时间 */
    private boolean showDate = true;
    /** 语音时长。 */
    private double duration = 2;
    /** 消息类型。 */
    private int messageType;
    /** 消息内容。 */
    private String content;
    /** 语音存放路径。 */
    private String voiceAmr;
    /** 联系人名称。 */
    private String name;
    /** 头像地址。 */
    private String icon;
    /** 唯一标志。 */
    private String refId;
    /** 语音地址。 */
    private String voiceAmrUrl;
    /** 消息时间。 */
    private String time;
    /** 语音数据类型。 */
    private int voiceDataType = 2;
    /** 是否外发消息。 */
    private boolean outgoing = false;

    /**
     * The second argument is stored as the outgoing flag. The other fields keep their defaults:
     * showDate true, duration 2, voiceDataType 2, and null text fields.
     */
    public ChatMessage(int messageType, boolean isText) {
        super();
        this.messageType = messageType;
        this.outgoing = isText;
    }

    /**
     * Missing keys give different defaults from the other constructor: showDate falls back to
     * false and duration to 0, where the field initializers give true and 2.
     */
    public ChatMessage(JSONObject json) {
        super();
        this.messageType = JsonUtils.getInt(json, "messageType", 0);
        content = JsonUtils.getString(json, "strContent", "");
        name = JsonUtils.getString(json, "strName", "");
        refId = JsonUtils.getString(json, "strRefId", "");
        icon = JsonUtils.getString(json, "strIcon", "");
        time = JsonUtils.getString(json, "strTime", "");
        showDate = JsonUtils.getBoolean(json, "showDate", false);
        voiceAmr = JsonUtils.getString(json, "voiceAmr", "");
        duration = JsonUtils.getDouble(json, "duration", 0);
        voiceAmrUrl = JsonUtils.getString(json, "voiceAmrUrl", "");
        voiceDataType = JsonUtils.getInt(json, "voiceDataType", 2);
    }

    /**
     * 获取语音播放时间长度。
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * 设置消息类型。
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * 设置消息内容。
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 设置外发标志。
     */
    public void setOutgoing(boolean isExternalMessage) {
        this.outgoing = isExternalMessage;
    }

    /**
     * 获取消息类型。
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * 设置语音数据类型。
     * @param voiceDataType 语音数据类型
     */
    public void setVoiceDataType(int voiceDataType) {
        this.voiceDataType = voiceDataType;
    }

    /**
     * 设置头像地址。
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * 获取消息内容。
     */
    public String getContent() {
        return content;
    }

    /**
     * 设置记录路径。
     * @param voiceAmr 记录路径。
     */
    public void setVoiceAmr(String voiceAmr) {
        this.voiceAmr = voiceAmr;
    }

    /**
     * 获取头像地址。
     */
    public String getIcon() {
        return icon;
    }

    /**
     * 设置记录地址。
     * @param voiceAmrUrl 记录地址。
     */
    public void setVoiceAmrUrl(String voiceAmrUrl) {
        this.voiceAmrUrl = voiceAmrUrl;
    }

    /**
     * 获取唯一标志。
     */
    public String getRefId() {
        return refId;
    }

    /**
     * 获取语音地址。
     */
    public String getVoiceAmrUrl() {
        return voiceAmrUrl;
    }

    /**
     * 获取是否外发消息。
     */
    public boolean isOutgoing() {
        return outgoing;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("messageType", messageType);
            // Null content, name, refId, time and voiceAmrUrl are left out of the JSON. icon and
            // voiceAmr are always written, with "" standing in for null.
            if(content != null) {
                json.put("strContent", content == null ? "" : content);
            }
            if(name != null) {
                json.put("strName", name);
            }
            if(refId != null) {
                json.put("strRefId", refId);
            }
            json.put("strIcon", icon == null ? "" : icon);
            if(time != null) {
                json.put("strTime", time);
            }
            json.put("showDate", showDate);
            // org.json rejects a NaN or infinite double with JSONException. That is caught below,
            // and the object is returned holding only the keys put before the failure.
            json.put("duration", duration);
            json.put("voiceAmr", voiceAmr == null ? "" : voiceAmr);
            if(voiceAmrUrl != null) {
                json.put("voiceAmrUrl", voiceAmrUrl);
            }
            json.put("voiceDataType", voiceDataType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
