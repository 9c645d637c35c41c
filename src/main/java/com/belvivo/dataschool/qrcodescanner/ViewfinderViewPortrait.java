package com.belvivo.dataschool.qrcodescanner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The viewfinder of the portrait scanning fragments; takes their PortraitCameraManager.
 */
public class ViewfinderViewPortrait extends ViewfinderView {

    /**
     * This two-argument constructor is the one layout inflation calls.
     */
    public ViewfinderViewPortrait(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
