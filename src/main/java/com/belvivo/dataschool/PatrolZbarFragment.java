/*
 * Scans QR codes with the ZBar camera view, asks the server to resolve each code to a web address,
 * and opens that address in a WebViewFragment. onScanQRCodeSuccess strips tabs from the result,
 * stores it in scanResult and sends a lookup tagged 48. onResponse either opens the page or
 * restarts spotting through message 90001, which comes after an error dialog is closed. The camera
 * starts in onResume and again when the runtime camera permission request (code 606) is granted,
 * and it stops in onPause. currentDialog holds the one error dialog on screen, so a new error
 * replaces the previous one.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.qrcodescanner.CaptureFragment;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

public class PatrolZbarFragment extends CommonFragment implements cn.bingoogolapple.qrcode.core.QRCodeView.Delegate {
	
	private static final String TAG = PatrolZbarFragment.class.getSimpleName();

	private ZBarView zbarView;
	
	/**
	 * Holds at most one error dialog; it is cleared on dismiss, so a second tap on the dialog does
	 * nothing.
	 */
	private Dialog currentDialog = null;
	
	/**
	 * Tab-free copy of the last scan, later passed to the web page as notice_id.
	 */
	private String scanResult = null;
	
	/**
	 * 处理权限申请的回调。
	 */
	private void handleCameraPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
	    // The camera starts only when every requested permission was granted; otherwise the denied
	    // permissions go to openAppSettingsIfDenied.
	    boolean isAllGranted = isAllGranted(permissions, grantResults);
	    DsLog.logInfo(TAG, "handleCameraPermissionResult, isAllGranted = " + isAllGranted);

		if (isAllGranted) {
			zbarView.startCamera();
			zbarView.startSpotAndShowRect();
		}else{
			openAppSettingsIfDenied(permissions);
		}
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try {
			switch (msg.what) {
			// 48 is the code passed with the code lookup in onScanQRCodeSuccess(); it must stay in step with that
			// call.
			case 48:
				// Runs before the error check, so both outcomes pair with the enableActivityFlag
				// call made when the scan was sent.
				clearActivityState();
				if (response.getErrorCode() != 10000) {
					// Any earlier dialog is dismissed first; exceptions while dismissing are
					// swallowed so the new message still shows.
					try {
						if(currentDialog != null) {
							currentDialog.dismiss();
							currentDialog = null;
						}
					} catch (Exception e) {
					}
					currentDialog = showRemindDialog(response.getMessage(), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(currentDialog != null) {
								currentDialog.dismiss();
								currentDialog = null;
								// Spotting restarts through the 90001 case below only after the
								// user closes the dialog.
								handler.sendEmptyMessage(90001);
							}
						}
					});
				} else {
					String url = JsonUtils.getString(response.getBody(), "url", "");
					if(! TextUtils.isEmpty(url)) {
						openWebPage(url);
					}else {
						// A missing url falls back to "" and restarts spotting at once instead of
						// opening a page.
						handler.sendEmptyMessage(90001);
					}
				}
				break;

			case 90001:
				// Restarts detection only, without restarting the camera or showing the scan
				// rectangle again.
				zbarView.startSpot();
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
			DsLog.logError(TAG, e.toString());
		}
	}

	@Override
	public void onScanQRCodeSuccess(String result) {
		DsLog.logInfo(TAG, "result:" + result);
		// Tabs are removed before the value is stored or sent, so "AB\t12" becomes "AB12".
		scanResult = result.replace("\t", "");
		enableActivityFlag();
		ApiRequester requester = new ApiRequester(getActivity());
		// Tag 48 routes the reply to the matching case in onResponse.
		requester.getUrlByCode(handler, 48, ++state, scanResult);
	}

	@Override
	public void onCameraAmbientBrightnessChanged(boolean isDark) {
		
	}

	@Override
	public void onScanQRCodeOpenCameraError() {
		DsLog.logError(TAG, "打开相机出错");
		Toast.makeText(getActivity(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
	}
	
	public void openWebPage(String url) {
		Fragment newFragment = new WebViewFragment();
		
		Bundle args = new Bundle();
		args.putString("url", url);
		// The title comes from this fragment's own arguments under "Title"; getArguments() must be
		// non-null here, in onInitViews and in onCreateView.
		args.putString("title", getArguments().getString("Title"));
		// notice_type carries CaptureFragment's simple name, not this class's.
		args.putString("notice_type", CaptureFragment.class.getSimpleName());
		args.putString("notice_id", scanResult);
		newFragment.setArguments(args);
		
		// Replaces the main content and adds the change to the back stack under the url, so Back
		// returns to the scanner, whose onResume starts the camera again.
		getActivity().getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.content_main, newFragment)
		.addToBackStack(url)
		.commit();
	}
	
	@Override
	public void onInitViews() {
		setTitleBar(true, getArguments().getString("Title"), null);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_patrol_zbar, container, false);

		zbarView = (ZBarView) findViewById(R.id.zbarview);
		zbarView.setDelegate(this);
		setTitleBar(true, getArguments().getString("Title"), null);

		ArrayList<String> dangerousPermissions = new ArrayList<>();
		dangerousPermissions.add(Manifest.permission.CAMERA);
		// Each permission is checked on its own only when checkPermissions reports a lack; below
		// API 23 nothing is requested.
		if (!checkPermissions(dangerousPermissions)) {
			ArrayList<String> lackedPermissions = new ArrayList<String>();
	        for(String permission : dangerousPermissions) {
	            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
	                    getActivity().checkSelfPermission(permission) !=
	                            PackageManager.PERMISSION_GRANTED) {
	            	lackedPermissions.add(permission);
	            }
	        }

	        if (!lackedPermissions.isEmpty() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permissions = new String[lackedPermissions.size()];
				lackedPermissions.toArray(permissions);
				// The result arrives in onRequestPermissionsResult under the same 606 code.
				requestPermissions(permissions, 606);
	        }
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Releases the scanner before the base class tears down the view.
		zbarView.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		zbarView.stopCamera();
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case 606:
			handleCameraPermissionResult(permissions, grantResults);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DsLog.logInfo(TAG, "onResume");
		// Runs on every resume, including after returning from the web page.
		zbarView.startCamera();
		zbarView.startSpotAndShowRect();
	}
}
