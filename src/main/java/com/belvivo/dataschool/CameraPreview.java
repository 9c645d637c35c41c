package com.belvivo.dataschool;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.util.DsLog;

import java.io.IOException;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a centered preview of the Camera
 * to the surface. 
 * We need to center the SurfaceView because not all devices have cameras that support preview 
 * sizes at the same aspect ratio as the device's display. 
 * 
 * 从摄像头中获取图像，然后在屏幕上显示.
 * 屏幕显示的 ViewGroup 的横纵比例跟系统支持的预览图像的大小有直接关系（在 onMeasure
 * -> chooseBestPreviewSize 函数中处理）。所以在 onMeasure 中，配置屏幕显示的大小/比例，然后
 * 在 onLayout 中，按照图像大小，计算出剪裁区域，然后在显示图像（在下面的 surfaceChanged 函数中）。
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	
	/**
	 * Camera preview container that keeps the SurfaceView at the preview aspect ratio, centred and
	 * cropped.
	 */
	private final String TAG = CameraPreview.class.getSimpleName();
    
	SurfaceView surfaceView;
    SurfaceHolder holder;
    Size previewSize;
    List<Size> supportedPreviewSizes;
    Camera camera;

    CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are required by the Camera preview on older platform versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
	private Size chooseBestPreviewSize(List<Size> sizes, int expectedWidth, int expectedHeight) {

	    // Sizes whose width/height ratio is within 0.1 of the view's ratio are preferred; among
	    // them the height closest to the view height wins.
	    final double ASPECT_TOLERANCE = 0.1;
	    double targetRatio = (double) expectedWidth / (double) expectedHeight;
	    // Returns null on a null list; an empty list also gives null, since neither loop assigns a
	    // size.
	    if (sizes == null)
	        return null;

	    Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    for (Size size : sizes) {
	        double ratio = (double) size.width / size.height;
	        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
	            continue;
	        if (Math.abs(size.height - expectedHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.height - expectedHeight);
	        }
	    }

	    // If no size matches the ratio, the ratio check is dropped and only the closest height is
	    // used.
	    if (optimalSize == null) {
	        minDiff = Double.MAX_VALUE;
	        for (Size size : sizes) {
	            if (Math.abs(size.height - expectedHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - expectedHeight);
	            }
	        }
	    }
	    return optimalSize;
	}    

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            // Until a preview size is known, the view's own size is used, which fills it without
            // offset.
            int previewWidth = width;
            int previewHeight = height;
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            // Center the preview view. The preview view may be cropped if the screen is
            // overfilled (the aspect ratio of the device is different from the preview).
            // 使显示的区域在整个屏幕上居中.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);
            }
        }
    }

    // We purposely disregard child measurements because act as a
    // wrapper to a SurfaceView that centers the camera preview instead
    // of stretching it.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (supportedPreviewSizes != null) {
            // The best size is chosen for the measured view size, so previewSize follows the
            // latest measure pass.
            previewSize = chooseBestPreviewSize(supportedPreviewSizes, width, height);
        }
    }


    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            // Supported sizes are fetched here; layout is requested so onMeasure picks a preview
            // size for this camera.
            supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
            requestLayout();
            
            // Set the autofocus.
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();            
            // Autofocus is set only when the camera reports support for it; otherwise its defaults
            // stay.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // set the focus mode
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // set Camera parameters
                camera.setParameters(params);
            }            
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	
        // Now that the size is known, set up the camera parameters and begin the preview.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Assumes onMeasure has already set previewSize; if no supported sizes were known,
            // this dereferences null.
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            requestLayout();

            camera.setParameters(parameters);
            // Parameters must be applied before starting the preview so that the new preview size
            // takes effect.
            camera.startPreview();
        }    	
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            DsLog.logError(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        if (camera != null) {
            camera.stopPreview();
        }
    }


}
