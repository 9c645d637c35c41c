/*
 * Holds three unread or read counters from one JSON object, for news, albums and notices. Each is
 * read as an int with 0 passed as the fallback, and the object offers getters only, so the values
 * are fixed after construction.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

public class ReadCounts {
    private int newsIsRead;
    private int albumIsRead;
    private int noticeIsRead;

    public ReadCounts(JSONObject data) {
        newsIsRead = JsonUtils.getInt(data, "NewsIsRead", 0);
        albumIsRead = JsonUtils.getInt(data, "AlbumIsRead", 0);
        noticeIsRead = JsonUtils.getInt(data, "NoticeIsRead", 0);
    }

    public int getAlbumIsRead() {
        return albumIsRead;
    }

    public int getNewsIsRead() {
        return newsIsRead;
    }

    public int getNoticeIsRead() {
        return noticeIsRead;
    }
}
