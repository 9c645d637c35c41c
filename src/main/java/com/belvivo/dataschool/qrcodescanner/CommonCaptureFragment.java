/*
 * Shared base for portrait scanning fragments. Subclasses assign the camera manager, viewfinder
 * and capture handler in onResume, and these accessors expose them, with handleDecode as the hook
 * for decoded results. refreshViewfinder needs viewfinderView to be assigned first.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;
import android.os.Handler;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.qrcodescanner.camera.PortraitCameraManager;
import com.google.zxing.Result;

public abstract class CommonCaptureFragment extends CommonFragment {

    protected ViewfinderViewPortrait viewfinderView;

    protected PortraitCameraManager cameraManager;

    protected CaptureFragmentHandler captureHandler;

    public abstract void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);

    public void refreshViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public PortraitCameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Returns null while the subclass has no running capture handler, for example after onPause or
     * a failed camera open.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public ViewfinderViewPortrait getViewfinderView() {
        return viewfinderView;
    }
}
