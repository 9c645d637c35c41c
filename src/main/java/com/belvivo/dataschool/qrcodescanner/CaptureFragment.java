/*
 * Scans a code with the portrait camera, sends the decoded text to the server and, when the server
 * returns a URL, opens it in a WebViewFragment. onResume builds a PortraitCameraManager and either
 * starts the camera at once or waits for surfaceCreated. initCamera opens the driver and creates
 * the CaptureFragmentHandler, whose results arrive in handleDecode. handleDecode sets the activity
 * flag and issues request 48. onResponse clears the flag, then either opens the page or sends
 * R.id.restart_preview so scanning resumes. onPause quits the handler and closes the driver, so
 * each resume starts from a new manager and handler.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.WebViewFragment;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.qrcodescanner.camera.PortraitCameraManager;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;

public class CaptureFragment extends CommonCaptureFragment implements SurfaceHolder.Callback {

    private static final String TAG = CaptureFragment.class.getSimpleName();

    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume starts the
     * camera directly or waits for the callback.
     */
    private boolean hasSurface;

    /**
     * Last decoded text, kept so showWebPage can pass it as notice_id after the server answers.
     */
    private String noticeId = null;
    /**
     * Held in a field so the dialog's own click listener can dismiss it.
     */
    private Dialog errorDialog = null;

    @Override
    public void onInitViews() {

    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

        try {
            // Request code 48 matches the one passed to getUrlByCode in handleDecode.
            if (msg.what == 48) {
                clearActivityState();

                // Any code other than 10000 counts as failure. The server message is shown, and
                // scanning resumes only when the user taps the dialog.
                if (response.getErrorCode() != 10000) {
                    errorDialog = showRemindDialog(response.getMessage(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            errorDialog.dismiss();
                            captureHandler.sendEmptyMessage(R.id.restart_preview);
                        }
                    });
                } else {
                    // A missing url key yields the empty default, which falls to the restart
                    // branch below, so the scanner keeps running instead of opening a page.
                    String url = JsonUtils.getString(response.getBody(), "url", "");

                    if (!TextUtils.isEmpty(url)) {
                        showWebPage(url);
                    } else {
                        captureHandler.sendEmptyMessage(R.id.restart_preview);
                    }
                }
            }

        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }

    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        String content = ResultParser.parseResult(rawResult).toString();
        DsLog.logInfo(TAG, "handleDecode = " + content);

        noticeId = content;

        // The flag set here is cleared by clearActivityState in onResponse. The request goes out
        // with handler and code 48, the code onResponse checks for, and state is incremented for
        // each request.
        enableActivityFlag();
        new ApiRequester(getActivity()).getUrlByCode(handler, 48,
                ++state, content);
    }

    public void showWebPage(String url) {
        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // getArguments() must be non-null here; the title given to this fragment is reused for the
        // web page.
        bundle.putString("title", getArguments().getString("Title"));

        bundle.putString("notice_type", CaptureFragment.class.getSimpleName());
        bundle.putString("notice_id", noticeId);

        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added to the back stack under the URL, so Back returns to this scanner fragment.
        fragmentTransaction.replace(R.id.content_main, fragment).addToBackStack(url).commit();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_inspect, container, false);
        rootView.setKeepScreenOn(true);
        // Reset for each new view, because a new SurfaceView has no surface yet and must go
        // through surfaceCreated.
        hasSurface = false;

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        // Keeps the preview surface behind the window's other views.
        surfaceView.setZOrderOnTop(false);

        setTitleBar(true, getArguments().getString("Title"), null);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new manager on every resume, because onPause closed the previous driver.
        cameraManager = new PortraitCameraManager(this);

        viewfinderView = (ViewfinderViewPortrait) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        // Forces initCamera to create a new CaptureFragmentHandler bound to the new manager.
        captureHandler = null;

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore surfaceCreated() won't be called, so init the
            // camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void onPause() {
        // The handler is quit before the driver closes, the reverse of initCamera, which opens the
        // driver before creating the handler.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }

        if (cameraManager != null) {
            cameraManager.closeDriver();
        }

        // If the surface never appeared, the callback added in onResume is still registered.
        // Removing it stops a later surfaceCreated from opening the camera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            DsLog.logError(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Prevents a second start if the callback fires again while a surface is already tracked.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        // An open driver means the camera was already started by another path, so a second open is
        // skipped.
        if (cameraManager.isOpen()) {
            DsLog.logTrace(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }

        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is built only after openDriver succeeds. If openDriver throws, both
            // catches leave captureHandler null, and getHandler returns null.
            if (captureHandler == null) {
                captureHandler = new CaptureFragmentHandler(this, null, null, null, cameraManager);
            }
        } catch (IOException ioe) {
            DsLog.logTrace(TAG, ioe.toString());
        } catch (RuntimeException e) {
            DsLog.logWarning(TAG, "Unexpected error initializing camera", e);
        }
    }

}
