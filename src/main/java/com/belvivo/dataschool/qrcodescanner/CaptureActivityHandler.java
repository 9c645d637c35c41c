/*
 * Ties the shared decode loop to a CaptureActivity. The constructor hands formats, hints,
 * character set and camera manager to DecodeLoopHandler and starts scanning; each decoded frame
 * goes to the activity's handleDecode, and each resumed scan redraws its viewfinder.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;

import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

/**
 * Runs the scan loop for CaptureActivity and gives the decoded code to its handleDecode.
 */
public final class CaptureActivityHandler extends DecodeLoopHandler {

    private final CaptureActivity activity;

    public CaptureActivityHandler(CaptureActivity activity,
                                  Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints,
                                  String characterSet,
                                  CameraManager cameraManager) {
        super(decodeFormats, baseHints, characterSet, cameraManager);
        this.activity = activity;
        // Must follow the activity assignment: start ends in onRestart, which calls
        // activity.drawViewfinder, so starting earlier would dereference a null field.
        start();
    }

    @Override
    void onDecoded(Result rawResult, Bitmap barcode, float scaleFactor) {
        activity.handleDecode(rawResult, barcode, scaleFactor);
    }

    @Override
    void onRestart() {
        activity.drawViewfinder();
    }
}
