/*
 * Builds a message from server JSON, turns its insert time into a Date and a Chinese-locale day
 * label for grouping, and orders messages newest first. Parsing tries the slash format before the
 * dash format, the reverse of Announcement. The read state is kept as the int from IsRead,
 * defaulting to 0.
 */
package com.belvivo.dataschool.data;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

/**
 * 消息数据类
 */
public class Message2 implements Comparable<Message2> {

    private final static String TAG = Message2.class.getSimpleName();
    private String refId;
    private String title;
    private String content;
    private String insertTime;
    private Date date;
    private String groupString; // 用于根据日期归类
    private String type;
    private Uri typeIcon; // 消息类型图标
    private int isRead;

    public Message2(JSONObject content) {
        refId = JsonUtils.getString(content, "RefId", "");
        // 以下条目的信息暂时不使用
        JsonUtils.getString(content, "MemberRefId", "");
        title = JsonUtils.getString(content, "Title", "");
        this.content = JsonUtils.getString(content, "Content", "");
        insertTime = JsonUtils.getString(content, "InsertTime", "");
        // Text in the form yyyy/MM/dd HH:mm:ss parses here; anything else goes on to the dash form
        // below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            date = sdf.parse(insertTime);
        } catch (ParseException e) {
            DsLog.logError(TAG, insertTime + ", " + e.toString());
            e.printStackTrace();
            // 尝试另一种日期格式
            try {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = sdf.parse(insertTime);
            } catch (ParseException e1) {
                DsLog.logError(TAG, insertTime + ", " + e.toString());
                e.printStackTrace();
            }
        }
        // 根据日期归类
        sdf = new SimpleDateFormat("yyyy/MM/dd EEEE", Locale.CHINA);
        // When both formats fail, date stays null and groupString is left empty.
        groupString = date != null ? sdf.format(date) : "";
        // Logs the label, which is empty when neither format parsed.
        DsLog.logInfo(TAG, "groupString = " + groupString);

        // The message type is kept as raw text, empty when the key is missing.
        type = JsonUtils.getString(content, "Type", "");
        String typeIconStr = JsonUtils.getString(content, "TypeIcon", "");
        typeIcon = AppHelper.resolveUri(typeIconStr);
        // 以下条目的信息暂时不使用
        JsonUtils.getString(content, "Url", null);
        JsonUtils.getString(content, "CreateUserRefId", "");
        // Kept as an int as received, with 0 when the key is missing.
        isRead = JsonUtils.getInt(content, "IsRead", 0);
        JsonUtils.getString(content, "ReadTime", "");
    }

    /**
     * 根据时间进行排序
     */
    @Override
    public int compareTo(Message2 another) {
        // A later date returns -1, so sorting puts newer messages first, and equal times return 0.
        // As in Announcement, comparing instead of subtracting avoids casting a long difference to
        // int.
        if (date.getTime() > another.getDate().getTime()) {
            return -1;
        } else if (date.getTime() < another.getDate().getTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getContent() {
        return content;
    }

    public String getGroupString() {
        return groupString;
    }

    public Date getDate() {
        return date;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getRefId() {
        return refId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Uri getTypeIcon() {
        return typeIcon;
    }
}
