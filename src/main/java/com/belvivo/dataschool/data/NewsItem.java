/*
 * Builds a news entry from JSON: title, content, link, cover image address and a publication date
 * parsed from AuditTime. It also derives coverTag, the cover address with its query part cut off,
 * which gives a key that stays the same when only the query changes.
 */
package com.belvivo.dataschool.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

public class NewsItem {
    private static final String tag = "s";
    private String title;
    private String content;
    private Date date;
    private String cover;
    private String coverTag;

    public String getCoverTag() {
		return coverTag;
	}

	public String getUrl() {
        return url;
    }

    private String url;

    public NewsItem(JSONObject data) {
        JsonUtils.getString(data, "RefId", "");
        title = JsonUtils.getString(data, "Title", "");
        content = JsonUtils.getString(data, "Content", "");
        String auditTime = JsonUtils.getString(data, "AuditTime", "");
        // Url is read with null as the fallback, where the other text fields use "", so callers of
        // getUrl should allow for null.
        url = JsonUtils.getString(data, "Url", null);

        // auditTime defaults to "", so an absent AuditTime still reaches parse, fails, and leaves date
        // null.
        if (auditTime != null) {
            // Parsing uses the device's default time zone and locale. Text that does not fit this
            // pattern leaves date null, so getDate may return null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                date = sdf.parse(auditTime);
                DsLog.logInfo(tag, "date: " + date);
            } catch (ParseException e) {
                DsLog.logTrace(tag, "parsing error");
            }
        }
        cover = JsonUtils.getString(data, "Cover", "");
        
        // 取文件唯一名称，去掉后面的日期标签。
        int index = cover.lastIndexOf("?");
        // Example: "img/c.jpg?v=3" gives "img/c.jpg". A cover without "?" is used whole.
        coverTag = index != -1 ? cover.substring(0, index) : cover;
        DsLog.logInfo(tag, "coverTag = " + coverTag);
    }

    public String getContent() {
        return content;
    }

    public String getCover() {
        return cover;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }



}
