package com.belvivo.dataschool.qrcodescanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.belvivo.dataschool.util.DsLog;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera, runs its preview on the given surface and hands single preview frames to a
 * handler for decoding. On a device without a camera openDriver does nothing, so the decode loop
 * can still be built and fed frames by hand.
 */
@SuppressWarnings("deprecation")
public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    protected final Context context;

    /**
     * -1 picks the first back-facing camera (or camera 0).
     */
    private final int requestedCameraId;

    /**
     * Null before openDriver succeeds or on a device without a camera; every method below then
     * does nothing.
     */
    private Camera camera;

    private boolean previewing;

    private final FrameCallback frameCallback = new FrameCallback();

    public CameraManager(Context context, int cameraId) {
        this.context = context;
        this.requestedCameraId = cameraId;
    }

    /**
     * All camera state is guarded by this object's lock.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            int count = Camera.getNumberOfCameras();
            if (count == 0) {
                DsLog.logWarning(TAG, "No camera on this device", null);
                return;
            }
            // An explicit id is used as given, without checking it against count.
            int cameraId = requestedCameraId >= 0 ? requestedCameraId : findBackCamera(count);
            try {
                theCamera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                // Camera.open signals failure with a RuntimeException; it is wrapped so callers
                // handle only IOException.
                throw new IOException("Camera " + cameraId + " could not be opened", e);
            }
            if (theCamera == null) {
                throw new IOException("Camera " + cameraId + " could not be opened");
            }
            camera = theCamera;
        }
        // Runs on every call, also when the camera was already open, so a new surface can be
        // attached.
        configure(theCamera);
        theCamera.setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // A released camera no longer previews; without this reset startPreview would be
            // skipped after reopening.
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // Cleared so a frame still in flight after the stop is not sent on.
            frameCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Asks for one preview frame; it arrives at handler as message what with arg1 = width,
     * arg2 = height and obj = the frame bytes (NV21, luminance plane first).
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        // Without a camera or a running preview the request is dropped and the handler gets no
        // message.
        if (camera != null && previewing) {
            frameCallback.setHandler(handler, what);
            // One-shot: one frame per request, so the loop must ask again after each failed
            // decode.
            camera.setOneShotPreviewCallback(frameCallback);
        }
    }

    /**
     * Wraps a frame in camera orientation as a luminance source for the decoder.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The whole frame with no crop and no horizontal flip.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    /**
     * Rotation of the preview on screen, in degrees.
     */
    protected int getDisplayOrientation() {
        // 0 keeps the sensor's landscape orientation.
        return 0;
    }

    private void configure(Camera theCamera) {
        // This turns only the on-screen preview, not the frame bytes, which is why
        // PortraitCameraManager turns each frame itself.
        theCamera.setDisplayOrientation(getDisplayOrientation());
        Camera.Parameters parameters = theCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus only where supported; otherwise the camera keeps its default mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            theCamera.setParameters(parameters);
        }
    }

    private static int findBackCamera(int count) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // No back-facing camera: fall back to camera 0.
        return 0;
    }

    private static final class FrameCallback implements Camera.PreviewCallback {

        private Handler handler;
        private int what;

        /**
         * Synchronized with onPreviewFrame, which runs on the camera's callback thread.
         */
        synchronized void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
            if (handler != null) {
                // The size is read for each frame, so arg1 and arg2 match the current preview
                // size.
                Camera.Size size = camera.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                // Cleared after one frame, so nothing more is sent until the next request.
                handler = null;
            }
        }
    }
}
