/*
 * Requests pass from handleAction to JPushInterface and come back through onAliasOperatorResult,
 * which pairs each answer with its request by the sequence number both carry. pendingActions is
 * the only state the two sides share, and every read or write of it holds a lock on the array.
 * Tag, check-tag and mobile-number results are only logged.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.util.SparseArray;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

/**
 * Sets and deletes the JPush alias of this device, and receives the results that
 * MyJPushMessageReceiver passes on. Each request is kept under its sequence number until its
 * result arrives. A successful alias set is remembered in UserInfo.alias, so it is not sent again
 * on the next start.
 */
public class PushManager {
    private static final String TAG = PushManager.class.getSimpleName();
    /**
     * The values handleAction switches on in params.action; any other value reaches the default
     * branch and nothing is sent to JPush.
     */
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    private static PushManager instance = null;
    /**
     * Keyed by request sequence; a new request under a sequence that is still waiting replaces the
     * earlier params, and the answer is then matched to the newer ones.
     */
    private final SparseArray<PushAliasParams> pendingActions = new SparseArray<>();

    public static class PushAliasParams {
        public int action;
        public String alias;
        public boolean isAliasAction;

        @Override
        public String toString() {
            return "PushAliasParams{action=" + action + ", alias=" + alias
                    + ", isAliasAction=" + isAliasAction + "}";
        }
    }

    /**
     * Created lazily on the first call; the method lock keeps two threads from making two
     * instances.
     */
    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Action 2 sets params.alias as the alias, action 3 deletes the alias; other actions are
     * ignored.
     */
    public void handleAction(Context context, int sequence, PushAliasParams params) {
        // Requests not flagged isAliasAction are dropped before anything is stored or sent.
        if (params == null || !params.isAliasAction) {
            DsLog.logInfo(TAG, "handleAction, nothing to do: " + params);
            return;
        }
        DsLog.logInfo(TAG, "handleAction, sequence = " + sequence + ", " + params);
        switch (params.action) {
            case ACTION_SET:
                // The request is stored before the JPush call, so an answer that comes back
                // quickly still finds its params.
                synchronized (pendingActions) {
                    pendingActions.put(sequence, params);
                }
                JPushInterface.setAlias(context, sequence, params.alias);
                break;
            case ACTION_DELETE:
                synchronized (pendingActions) {
                    pendingActions.put(sequence, params);
                }
                // Deletion takes no alias; params.alias is not sent and later appears only in the
                // log.
                JPushInterface.deleteAlias(context, sequence);
                break;
            default:
                DsLog.logInfo(TAG, "handleAction, unknown action " + params.action);
                break;
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        int sequence = jPushMessage.getSequence();
        PushAliasParams params;
        // Get and remove happen under one lock, so each stored request is consumed by at most one
        // answer.
        synchronized (pendingActions) {
            params = pendingActions.get(sequence);
            pendingActions.remove(sequence);
        }
        DsLog.logInfo(TAG, "onAliasOperatorResult, sequence = " + sequence + ", errorCode = "
                + jPushMessage.getErrorCode() + ", alias = " + jPushMessage.getAlias() + ", " + params);
        // The entry is already removed here, so a failed request is forgotten, not retried; an
        // unknown sequence leaves params null and changes nothing.
        if (jPushMessage.getErrorCode() != 0 || params == null) {
            return;
        }
        // Only a set marks the alias as done; a successful delete leaves the stored flag as it
        // was, and with no saved UserInfo nothing is updated.
        if (params.action == ACTION_SET) {
            UserInfo info = AppHelper.getUserInfo(context);
            if (info != null) {
                info.setAlias(true);
                AppHelper.saveUserInfo(context, info);
            }
        }
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        DsLog.logInfo(TAG, "onCheckTagOperatorResult, sequence = " + jPushMessage.getSequence()
                + ", errorCode = " + jPushMessage.getErrorCode());
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        DsLog.logInfo(TAG, "onMobileNumberOperatorResult, sequence = " + jPushMessage.getSequence()
                + ", errorCode = " + jPushMessage.getErrorCode());
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        DsLog.logInfo(TAG, "onTagOperatorResult, sequence = " + jPushMessage.getSequence()
                + ", errorCode = " + jPushMessage.getErrorCode());
    }
}
