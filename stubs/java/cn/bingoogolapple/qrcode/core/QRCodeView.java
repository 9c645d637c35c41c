// Stand-in for BGAQRCode-Android (cn.bingoogolapple:bga-qrcode-core): no registry serves the library, and the
// scanning camera cannot run here. It keeps the camera/spot state the app drives and lets a test hand in what
// the camera and decoder would report (deliverScanResult, deliverOpenCameraError, deliverAmbientBrightness).
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class QRCodeView extends RelativeLayout {

    /** Receives what the scanner finds; called on the main thread. */
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private Delegate delegate;
    private boolean cameraOpened;
    private boolean spotting;

    public QRCodeView(Context context) {
        super(context);
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Opens the (back) camera preview. */
    public void startCamera() {
        // This stub only sets a flag, while the library's startCamera opens the device camera.
        cameraOpened = true;
    }

    /** Closes the camera; decoding stops with it. */
    public void stopCamera() {
        spotting = false;
        cameraOpened = false;
    }

    /** Starts decoding preview frames, opening the camera first when needed. */
    public void startSpot() {
        if (!cameraOpened) {
            startCamera();
        }
        spotting = true;
    }

    /** Shows the scan frame (nothing to draw here) and starts decoding. */
    public void startSpotAndShowRect() {
        startSpot();
    }

    /** Releases the camera and the delegate; the view is not used afterwards. */
    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public boolean isSpotting() {
        return spotting;
    }

    /**
     * Hands in a decoded text, as the decoder would after reading a code from a preview frame. It reaches the
     * delegate only while spotting; decoding then stops until startSpot() is called again.
     * Returns whether the delegate was called.
     */
    public boolean deliverScanResult(String result) {
        if (!spotting || delegate == null) {
            return false;
        }
        spotting = false;
        delegate.onScanQRCodeSuccess(result);
        return true;
    }

    /** Hands in a camera failure, as when the camera cannot be opened. */
    public void deliverOpenCameraError() {
        stopCamera();
        if (delegate != null) {
            delegate.onScanQRCodeOpenCameraError();
        }
    }

    /** Hands in an ambient brightness change measured from the preview. */
    public void deliverAmbientBrightness(boolean isDark) {
        if (cameraOpened && delegate != null) {
            delegate.onCameraAmbientBrightnessChanged(isDark);
        }
    }
}
