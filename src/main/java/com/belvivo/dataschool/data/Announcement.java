/*
 * Builds a notice from a server JSON object, turns its insert time into a Date and a
 * Chinese-locale day label used for grouping, and orders notices newest first. The JSON
 * constructor tries the dash date format first and then the slash format. The three-argument
 * constructor sets only the read flag, the label and the date. compareTo compares the two dates
 * alone, through getDate() on the other notice.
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
 * 通知数据类
 */
public class Announcement implements Comparable<Announcement> {

    private final static String TAG = Announcement.class.getSimpleName();
    private String refId;
    private String title;
    private String content;
    private String insertTime;
    private Date date;
    private String dateString;
    private Uri typeIcon; // 消息类型图标
    private boolean read = false;
    private int hwStatus;

    /**
     * Leaves refId, title, content and typeIcon null and hwStatus 0; only the read flag, day label
     * and date are set.
     */
    public Announcement(boolean read, String dateString, Date date) {
        this.read = read;
        this.dateString = dateString;
        this.date = date;
    }

    public Announcement(JSONObject content) {
        refId = JsonUtils.getString(content, "RefId", "");
        // 以下条目的信息暂时不使用
        JsonUtils.getString(content, "MemberRefId", "");
        // Line breaks are removed from the title, so "A\nB" is stored as "AB".
        title = JsonUtils.getString(content, "Title", "").replaceAll("\n", "");
        this.content = JsonUtils.getString(content, "Content", "");
        insertTime = JsonUtils.getString(content, "InsertTime", "");
        // This pattern uses the device's default locale; only the day-label format below fixes
        // Locale.CHINA.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = sdf.parse(insertTime);
        } catch (ParseException e) {
            DsLog.logError(TAG, insertTime + ", " + e.toString());
            // 尝试另一种日期格式
            try {
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                date = sdf.parse(insertTime);
            } catch (ParseException e1) {
                DsLog.logError(TAG, insertTime + ", " + e.toString());
            }
        }
        // 根据日期归类
        sdf = new SimpleDateFormat("yyyy-MM-dd EEEE", Locale.CHINA);
        // When both formats fail, date is null and the raw insert time is kept.
        dateString = date != null ? sdf.format(date) : insertTime;
        // 以下条目的信息暂时不使用
        JsonUtils.getString(content, "Type", "");
        String typeIconStr = JsonUtils.getString(content, "TypeIcon", "");
        // The icon Uri comes from AppHelper.resolveUri on the raw TypeIcon text, which is empty
        // when the key is absent.
        typeIcon = AppHelper.resolveUri(typeIconStr);
        JsonUtils.getString(content, "CreateUserRefId", "");
        // A missing HWStatus gives 0.
        hwStatus = JsonUtils.getInt(content, "HWStatus", 0);
    }

    /**
     * 根据时间进行排序
     */
    @Override
    public int compareTo(Announcement another) {
        // Newest first: a later date returns -1, so it sorts ahead. For times 200 and 100 the
        // result is -1, and swapping them gives 1. Returning -1, 1 or 0 from comparisons avoids
        // casting a long difference to int, which could change its sign for large gaps.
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

    public String getDateString() {
        return dateString;
    }

    public int getHwStatus() {
        return hwStatus;
    }

    public Date getDate() {
        return date;
    }

    public String getRefId() {
        return refId;
    }

    public String getTitle() {
        return title;
    }

    public Uri getTypeIcon() {
        return typeIcon;
    }

    public boolean isRead() {
        return read;
    }
}
