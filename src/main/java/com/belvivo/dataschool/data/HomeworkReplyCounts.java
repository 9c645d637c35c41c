package com.belvivo.dataschool.data;

import android.content.Context;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * Reply counters of one homework notice, under the keys the notice itself carries: Unread, Read
 * (waiting for a reply), Reply (waiting for a score) and Marking (scored); each is 0 when its key
 * is missing.
 */
public class HomeworkReplyCounts {
    private int unreadCount;
    private int waitReplyCount;
    private int waitScoreCount;
    private int markingCount;

    /**
     * context is not used. Each key is read on its own, so one missing key does not affect the
     * others.
     */
    public HomeworkReplyCounts(Context context, JSONObject data) {
        unreadCount = JsonUtils.getInt(data, "Unread", 0);
        // The key names the state a reply has reached, while the field names the step still
        // pending.
        waitReplyCount = JsonUtils.getInt(data, "Read", 0);
        waitScoreCount = JsonUtils.getInt(data, "Reply", 0);
        markingCount = JsonUtils.getInt(data, "Marking", 0);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getWaitReplyCount() {
        return waitReplyCount;
    }

    public int getWaitScoreCount() {
        return waitScoreCount;
    }

    public int getMarkingCount() {
        return markingCount;
    }
}
