package com.belvivo.dataschool.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Relays messages to the activity's handleResponse on the thread whose Looper it was created on.
 */
public class CommonHandler extends Handler {
	/**
	 * Weak, so a queued message does not keep a finished activity in memory.
	 */
	private final WeakReference<CommonActivity> activityRef;
	
	/**
	 * Uses the creating thread's Looper and fails on a thread without one.
	 */
	public CommonHandler(CommonActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		// Null once the activity is collected; the message is then silently dropped.
		CommonActivity activity = activityRef.get();
		
		if(activity != null) {
			activity.handleResponse(msg);
		}
	}
}
