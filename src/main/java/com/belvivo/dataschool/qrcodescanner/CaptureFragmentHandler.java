/*
 * Ties the shared decode loop to a CommonCaptureFragment: decoded frames go to the fragment's
 * handleDecode, and each resumed scan refreshes its viewfinder.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;

import com.belvivo.dataschool.qrcodescanner.camera.PortraitCameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

/**
 * Runs the scan loop for a CommonCaptureFragment and gives each decoded code to its handleDecode.
 */
public final class CaptureFragmentHandler extends DecodeLoopHandler {

    private final CommonCaptureFragment fragment;

    public CaptureFragmentHandler(CommonCaptureFragment fragment,
                                  Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints,
                                  String characterSet,
                                  PortraitCameraManager cameraManager) {
        // Taking a PortraitCameraManager means each frame is turned 90 degrees before decoding,
        // matching the portrait preview.
        super(decodeFormats, baseHints, characterSet, cameraManager);
        this.fragment = fragment;
        // Runs after the fragment is assigned, because start reaches onRestart and so
        // fragment.refreshViewfinder.
        start();
    }

    @Override
    void onDecoded(Result rawResult, Bitmap barcode, float scaleFactor) {
        fragment.handleDecode(rawResult, barcode, scaleFactor);
    }

    @Override
    void onRestart() {
        fragment.refreshViewfinder();
    }
}
