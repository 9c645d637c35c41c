// Stand-in for JPush's result receiver (cn.jpush.android.service.JPushMessageReceiver, JPush Android SDK): no
// registry serves the Android SDK. Turns the SDK's "cn.jpush.android.intent.RECEIVE_MESSAGE" broadcast into
// the callback for the operation it reports.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

/**
 * Builds a JPushMessage from a RECEIVE_MESSAGE broadcast, with a missing sequence or code read as
 * 0, and calls the callback that its operation extra names. Other broadcasts are dropped, and each
 * callback is empty until overridden.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_SEQUENCE = "sequence";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_ERROR_CODE = "code";
    public static final String OPERATION_ALIAS = "alias";
    public static final String OPERATION_TAG = "tag";
    public static final String OPERATION_CHECK_TAG = "check_tag";
    public static final String OPERATION_MOBILE_NUMBER = "mobile_number";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        JPushMessage message = new JPushMessage(intent.getIntExtra(EXTRA_SEQUENCE, 0),
                intent.getStringExtra(EXTRA_ALIAS), intent.getIntExtra(EXTRA_ERROR_CODE, 0));
        String operation = intent.getStringExtra(EXTRA_OPERATION);
        if (OPERATION_ALIAS.equals(operation)) {
            onAliasOperatorResult(context, message);
        } else if (OPERATION_TAG.equals(operation)) {
            onTagOperatorResult(context, message);
        } else if (OPERATION_CHECK_TAG.equals(operation)) {
            onCheckTagOperatorResult(context, message);
        } else if (OPERATION_MOBILE_NUMBER.equals(operation)) {
            onMobileNumberOperatorResult(context, message);
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
