/*
 * Draws a scanning frame over the camera preview: a translucent mask outside a centred square and
 * a green outline around it. drawViewfinder only invalidates, so the square is recomputed from the
 * current size on each draw, and nothing is drawn until setCameraManager is called.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside a centred square and outlines the
 * square the code should be held in.
 */
public class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.GREEN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the screen hands over its camera manager.
        if (cameraManager == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // The square side is five eighths of the shorter edge; on 720 x 1280 it is 450, with left
        // 135, top 415, right 585 and bottom 865.
        int size = Math.min(width, height) * 5 / 8;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        int right = left + size;
        int bottom = top + size;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The bands above, left, right and below tile the area outside the square without overlap,
        // so the mask has an even tint.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // 2 times density makes the outline 2 dp thick on any screen.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
