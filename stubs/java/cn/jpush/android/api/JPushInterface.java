// Stand-in for the JPush Android SDK entry point (cn.jpush.android.api.JPushInterface): no registry serves the
// Android SDK, and the push service cannot run here. setAlias/deleteAlias record the alias on this device and
// report the result as the SDK does, asynchronously through a "cn.jpush.android.intent.RECEIVE_MESSAGE"
// broadcast to the app's JPushMessageReceiver. A test can make the service fail with setServiceErrorCode.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_CONTENT_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";

    private static final String PREFERENCES = "cn.jpush.android.stand_in";
    private static final String KEY_ALIAS = "alias";

    private static volatile int serviceErrorCode = 0;

    /** Makes the (absent) push service answer the next operations with this code; 0 means success. */
    public static void setServiceErrorCode(int errorCode) {
        serviceErrorCode = errorCode;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        int errorCode = serviceErrorCode;
        if (errorCode == 0) {
            preferences(context).edit().putString(KEY_ALIAS, alias).apply();
        }
        reportAlias(context, sequence, alias, errorCode);
    }

    public static void deleteAlias(Context context, int sequence) {
        int errorCode = serviceErrorCode;
        String alias = getAlias(context);
        if (errorCode == 0) {
            preferences(context).edit().remove(KEY_ALIAS).apply();
        }
        reportAlias(context, sequence, alias, errorCode);
    }

    /** The alias this device is registered under, or null. */
    public static String getAlias(Context context) {
        return preferences(context).getString(KEY_ALIAS, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void reportAlias(Context context, int sequence, String alias, int errorCode) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(JPushMessageReceiver.EXTRA_OPERATION, JPushMessageReceiver.OPERATION_ALIAS);
        intent.putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence);
        intent.putExtra(JPushMessageReceiver.EXTRA_ALIAS, alias);
        intent.putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, errorCode);
        context.sendBroadcast(intent);
    }
}
