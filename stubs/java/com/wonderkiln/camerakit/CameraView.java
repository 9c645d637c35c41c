// Stand-in for CameraKit's CameraView (com.wonderkiln:camerakit): no registry serves the library, and no camera
// can preview or record here. It keeps the preview/recording state the app drives; captureVideo creates the
// target file (empty) and keeps its path, so a test can fill it with the recording (getVideoFile()).
package com.wonderkiln.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private boolean started;
    private boolean recording;
    private int facing = FACING_BACK;
    private int videoQuality;
    private File videoFile;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts the camera preview. */
    public void start() {
        started = true;
    }

    /** Stops the preview, ending a recording still running. */
    public void stop() {
        if (recording) {
            stopVideo();
        }
        started = false;
    }

    /** Starts recording into the file; only while the preview runs. */
    public void captureVideo(File file) {
        if (!started || recording || file == null) {
            return;
        }
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            return;
        }
        videoFile = file;
        recording = true;
    }

    /** Ends the recording; the file stays where captureVideo put it. */
    public void stopVideo() {
        recording = false;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public int getFacing() {
        return facing;
    }

    /** 0 back camera, 1 front camera. */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRecording() {
        return recording;
    }

    /** The file of the last recording started, for a test to fill. */
    public File getVideoFile() {
        return videoFile;
    }
}
