/*
 * Sends messages to a CommonFragment through a weak reference, so a queued message never keeps the
 * fragment alive, and a message arriving after the fragment is collected is dropped.
 */
package com.belvivo.dataschool.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CommonFragmentHandler extends Handler {
	private final WeakReference<CommonFragment> fragmentRef;
	
	public CommonFragmentHandler(CommonFragment fragment) {
		fragmentRef = new WeakReference<>(fragment);
	}

	@Override
	public void handleMessage(Message msg) {
		CommonFragment fragment = fragmentRef.get();
		
		if(fragment != null) {
			fragment.dispatchMessage(msg);
		}
	}
}
