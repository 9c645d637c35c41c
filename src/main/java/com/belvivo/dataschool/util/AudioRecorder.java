/*
 * Records microphone audio into a file in the app directory as mono 8 kHz AMR-NB. startRecording
 * builds and starts a MediaRecorder only while none is held. stopRecording stops and releases that
 * recorder and returns the output path. Recorder info events are passed on to a
 * RecordInfoListener.
 */
package com.belvivo.dataschool.util;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecorder implements MediaRecorder.OnInfoListener {
    private static final String TAG = AudioRecorder.class.getSimpleName();

    private MediaRecorder recorder = null;
    private String outputFile;
    private RecordInfoListener listener;

    @SuppressLint("InlinedApi")
    public void startRecording(String fileName) {
        // Without mounted external storage the call returns before touching outputFile or the
        // recorder.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return;

        File file = new File(AppHelper.getAppDir());

        if (!(file.exists()))
            file.mkdirs();

        outputFile = AppHelper.getAppDir() + File.separator + fileName;

        // The setters run in the order MediaRecorder's state machine requires: source, then output
        // format, then encoder and file, then prepare before start.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(outputFile);
            recorder.setOnInfoListener(this);

            try {
                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException e) {
                DsLog.logError(TAG, "start(), " + e.getMessage());
                // The failed recorder is released and dropped so the next startRecording builds a
                // fresh one.
                discardRecorder();
            } catch (IOException e) {
                DsLog.logError(TAG, "start(), " + e.getMessage());
                discardRecorder();
            }
        }
    }

    private void discardRecorder() {
        recorder.release();
        recorder = null;
    }

    /**
     * stop throws when too little was recorded; it is caught so that release still runs. The path
     * is returned even then, and is null if no recording ever began.
     */
    public String stopRecording() {
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception e) {
            DsLog.logError(TAG, "stop(), " + e.toString());
        }

        try {
            if (recorder != null)
                recorder.release();
        } catch (Exception e) {
            DsLog.logError(TAG, "release(), " + e.toString());
        }

        recorder = null;

        return outputFile;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        synchronized (this) {
            if (listener != null)
                listener.onRecordInfo(what);
        }
    }

    public interface RecordInfoListener {
        void onRecordInfo(int what);
    }
}
