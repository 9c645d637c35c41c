package com.belvivo.dataschool.qrcodescanner.camera;

import com.belvivo.dataschool.qrcodescanner.CommonCaptureFragment;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * Camera manager for the portrait scanning fragments: the preview is turned by 90 degrees and
 * each frame is turned the same way before decoding.
 */
public class PortraitCameraManager extends CameraManager {

    public PortraitCameraManager(CommonCaptureFragment fragment) {
        super(fragment.getActivity(), -1);
    }

    @Override
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Only the luminance plane, the first width x height bytes, is kept; the colour data is
        // dropped.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A 90 degree clockwise turn: pixel (x, y) lands in row x, column height - 1 - y;
                // with width 4 and height 3, (0, 0) goes to index 2.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Width and height swap after the turn.
        return super.buildLuminanceSource(rotated, height, width);
    }

    @Override
    protected int getDisplayOrientation() {
        return 90;
    }
}
