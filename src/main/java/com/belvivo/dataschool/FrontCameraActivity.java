/*
 * Shows a full-screen front-camera preview and takes a single photo when the capture button is
 * tapped. onResume opens the first usable front camera and starts the preview, and onPause stops
 * and releases it. The JPEG callback hands the bytes to SaveImageTask, which mirrors and rotates
 * the image, writes it at quality 100 to AppHelper.getTempPhotoFile(), asks the media scanner to
 * index it, then sets RESULT_OK and finishes.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FrontCameraActivity extends CommonActivity {

    private final static String TAG = FrontCameraActivity.class.getSimpleName();
    Camera camera;
    CameraPreview previewView;
    /**
     * Empty callbacks passed to takePicture; only jpegCallback does any work.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
        }
    };
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] arg0, Camera arg1) {
        }
    };
    /**
     * Saving runs in the background. The preview is restarted here because the Camera API stops it
     * after takePicture.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] arg0, Camera arg1) {

            new SaveImageTask().execute(arg0);
            startPreview();

            DsLog.logInfo(TAG, "onPictureTaken - jpeg");
        }
    };
    ImageView captureButton;

    /**
     * Broadcasts a scan request so the saved file shows up in the device's media store.
     */
    private void scanMediaFile(File file) {

        //FILE需要扫描的文件对象
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        sendBroadcast(scanIntent);
    }

    /**
     * Tries each front-facing camera in index order and returns the first that opens; a failed
     * open is logged and the next one tried, and null is returned if none opens.
     */
    private Camera openFrontCamera() {

        int cameraCount = 0;
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                try {
                    return Camera.open(camIdx);
                } catch (RuntimeException e) {
                    DsLog.logError(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return cam;
    }

    private void startPreview() {

        camera.startPreview();
        previewView.setCamera(camera);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, as the platform requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_front_camera_actvity);

        // The preview wrapper is added over the layout to fill it and keeps the screen on while
        // visible.
        previewView = new CameraPreview(this, (SurfaceView) findViewById(R.id.surfaceView));
        previewView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        layout.addView(previewView);
        previewView.setKeepScreenOn(true);

        captureButton = (ImageView) findViewById(R.id.btnCapture);

        captureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // camera stays null when opening failed, and then a tap does nothing.
                if (camera != null) {
                    showCancelableLoading();
                    camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                }
            }
        });

        // Sizes the 80x80 capture button against a 720-unit reference width.
        ViewUtil.setViewLayout(720, findViewById(R.id.layout), R.id.btnCapture, 80, 80, 0, 0, 40, 0, 0, 0, 0, 0);
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause so it is free for other apps; the preview is
        // detached before release.
        try {
            if (camera != null) {
                camera.stopPreview();
                previewView.setCamera(null);
                camera.release();
                camera = null;
            }

        } catch (Exception e) {

            DsLog.logError(TAG, "nPause()" + ", " + e.toString());
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The camera is reopened on every resume. If openFrontCamera returns null, startPreview
        // throws and the exception is swallowed, leaving camera null.
        super.onResume();

        // test the camera and make sure it exists
        if (Camera.getNumberOfCameras() > 0) {

            try {
                camera = openFrontCamera();
                camera.startPreview();
                previewView.setCamera(camera);
            } catch (RuntimeException ex) {

            }
        }
    }

    /**
     * Runs once per capture; onPostExecute then closes the activity with RESULT_OK.
     */
    private class SaveImageTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... data) {

            FileOutputStream out = null;
            File file = null;

            try {
                file = AppHelper.getTempPhotoFile();
                out = new FileOutputStream(file);

                Bitmap bmp = BitmapFactory.decodeByteArray(
                        data[0], 0, data[0].length);

                // The flip is applied first and the 90-degree rotation after, so a 640x480 frame
                // is saved as a mirrored 480x640 portrait image.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                matrix.preScale(-1.0f, 1.0f);

                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();

                DsLog.logInfo(TAG, "onPictureTaken - wrote bytes: "
                        + data.length);

                scanMediaFile(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // RESULT_OK is set whether or not the write succeeded; the event form checks that the
            // temp file exists before using it.
            super.onPostExecute(aVoid);

            dismissLoading();
            setResult(RESULT_OK);
            finish();
        }
    }
}
