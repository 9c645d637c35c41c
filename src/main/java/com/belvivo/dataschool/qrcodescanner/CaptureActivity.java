package com.belvivo.dataschool.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * This activity opens the camera and scans for a barcode. It draws a
 * viewfinder over the preview and returns the content of the decoded barcode
 * as its result.
 *
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	private CameraManager cameraManager;
	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.capture);

		this.hasSurface = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new camera manager is built on every resume, so any state from the previous session is
		// dropped; onPause closes the old driver before this runs again.
		this.cameraManager = new CameraManager(getApplication(), -1);

		this.viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		this.viewfinderView.setCameraManager(this.cameraManager);

		// Cleared so initCamera builds a fresh handler; the old one was quit in onPause.
		this.captureHandler = null;

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (this.hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore surfaceCreated() won't be called, so init the
			// camera here.
			this.initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (this.captureHandler != null) {
			this.captureHandler.quit();
			this.captureHandler = null;
		}
		
		// The driver is closed on every pause so the camera is released while another app may need
		// it.
		this.cameraManager.closeDriver();

		// The callback is removed only when no surface exists, matching the branch in onResume
		// that added it; with a live surface the callback stays installed.
		if (!this.hasSurface) {
			SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * A valid barcode has been found, so return its content as the result of
	 * this activity and close it.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param scaleFactor
	 *            not used
	 * @param barcode
	 *            not used
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// Only the parsed text is returned; the bitmap and scale factor are ignored.
		String content = ResultParser.parseResult(rawResult).toString();
		DsLog.logInfo(TAG, "handleDecode = " + content);

		Intent intent = new Intent();
		// Callers read the decoded text from the "result" extra when the result code is RESULT_OK.
		intent.putExtra("result", content);
		setResult(RESULT_OK, intent);
		CaptureActivity.this.finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		if (holder == null) {
			DsLog.logError(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// The flag guards against a second surfaceCreated starting the camera twice.
		if (!this.hasSurface) {
			this.hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Returns the capture handler, or null while the camera is not running.
	 *
	 **/
	public Handler getHandler() {
		return this.captureHandler;
	}

	CameraManager getCameraManager() {
		return this.cameraManager;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		
		// A late surface callback can arrive after the camera was already opened from onResume;
		// opening twice is skipped.
		if (this.cameraManager.isOpen()) {
			DsLog.logTrace(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		
		// Open failures are only logged, so the activity stays up with no handler and getHandler
		// returns null.
		try {
			this.cameraManager.openDriver(surfaceHolder);
			// The handler is created only after the driver opens, since it drives preview and
			// decoding on the open camera.
			if (this.captureHandler == null) {
				this.captureHandler = new CaptureActivityHandler(this, this.decodeFormats, this.decodeHints,
						this.characterSet, this.cameraManager);
			}
		} catch (IOException ioe) {
			DsLog.logTrace(TAG, ioe.toString());
		} catch (RuntimeException e) {
			DsLog.logWarning(TAG, "Unexpected error initializing camera", e);
		}
	}

}
