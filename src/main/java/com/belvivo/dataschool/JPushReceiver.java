/*
 * Handles push-service broadcasts by switching on the intent action. Registration and
 * custom-message actions are only logged, and received notifications have their title, alert and
 * extras logged. An opened notification passes its extras bundle to openNotification, which parses
 * the EXTRA JSON. With no http URL it opens MainActivity; with one it appends the stored user's
 * UserRefId, writes the URL back into the bundle and opens WebViewActivity. Nothing opens when the
 * extras are not JSON, or when there is no URL and no logged-in user.
 */
package com.belvivo.dataschool;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = JPushReceiver.class.getSimpleName();

	private NotificationManager notificationManager;

	/**
	 * The incoming bundle is changed in place, so the rewritten URL reaches the started activity
	 * through putExtras below.
	 */
	private void openNotification(Context context, Bundle bundle){
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		final JSONObject data;
		String url;
		try {
            data = new JSONObject(extras);
            url = data.optString("URL");
		} catch (Exception e) {
			DsLog.logWarning(TAG, "Unexpected: extras is not a valid json", e);
			return;
		}

		Intent intentToOpen;
        // A URL that is empty or lacks "http" counts as no link: MainActivity opens only for a
        // stored user with a non-empty UserRefId, otherwise the tap is ignored.
        if (TextUtils.isEmpty(url) || !url.contains("http")) {
			UserInfo userInfo = AppHelper.getUserInfo(context);
            if (userInfo == null || TextUtils.isEmpty(userInfo.getUserRefId())) {
				return;
			}
			intentToOpen = new Intent(context, MainActivity.class);
        } else {
			UserInfo userInfo = AppHelper.getUserInfo(context);
			if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserRefId())) {
				try {
					url = !url.contains("?") ? (url + "?UserRefId=" + userInfo.getUserRefId())
							: (url += "&UserRefId=" + userInfo.getUserRefId());
					data.put("URL", url);
					bundle.putString("cn.jpush.android.EXTRA", data.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					DsLog.logError(TAG, e.toString());
				}
			}

			intentToOpen = new Intent(context, WebViewActivity.class);
        }
        intentToOpen.putExtras(bundle);
        // The receiver's context is not an Activity, so starting an activity from it needs the
        // new-task flag.
        intentToOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentToOpen);
	}

	private void logNotification(Context context, Bundle bundle){
		String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
		DsLog.logInfo(TAG, " title : " + title);
		String message = bundle.getString("cn.jpush.android.ALERT");
		DsLog.logInfo(TAG, "message : " + message);
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		DsLog.logInfo(TAG, "extras : " + extras);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fetched once per receiver instance and kept in the field for later broadcasts.
		if (null == notificationManager) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            DsLog.logInfo(TAG, "JPush用户注册成功");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent
                .getAction())) {
            DsLog.logInfo(TAG, "接受到推送下来的自定义消息");
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
	        DsLog.logInfo(TAG, "接受到推送下来的通知");
	        logNotification(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
	        DsLog.logInfo(TAG, "用户点击打开了通知");
	        openNotification(context, bundle);
        } else {
			DsLog.logInfo(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
}
