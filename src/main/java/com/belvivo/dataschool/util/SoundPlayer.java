/*
 * Plays voice messages through one shared MediaPlayer and marks the bubble View being played as
 * selected. A weak reference to that view lets the player clear its selection without keeping the
 * view alive.
 */
package com.belvivo.dataschool.util;

import android.media.MediaPlayer;
import android.view.View;

import com.belvivo.dataschool.data.ChatMessage;

import java.lang.ref.WeakReference;

public class SoundPlayer {
    private static final String TAG = "l";
    private static SoundPlayer instance = null;
    private MediaPlayer player = null;
    private WeakReference<View> selectedView;

    public static SoundPlayer getInstance() {
        if (instance == null)
            instance = new SoundPlayer();
        return instance;
    }

    /**
     * Tapping the bubble that is playing stops it and returns; tapping another bubble stops the
     * current one first. A bubble whose playback has finished is no longer selected, so tapping it
     * plays it again.
     */
    public synchronized void play(final View bubble) {
        DsLog.logInfo(TAG, "start");
        if (player == null)
            player = new MediaPlayer();
        if (selectedView != null) {
            View holdView = selectedView.get();
            if (holdView != null && holdView.isSelected()) {
                stop();
                holdView.setSelected(false);
                if (holdView == bubble)
                    return;
            }
        }

        String fileName = "";
        selectedView = new WeakReference<>(bubble);
        bubble.setSelected(true);
        // The tag is either a ChatMessage, whose voice URL is used, or the source path as a
        // String.
        if (bubble.getTag() instanceof ChatMessage)
            fileName = ((ChatMessage) bubble.getTag()).getVoiceAmrUrl();
        else
            fileName = (String) bubble.getTag();
        DsLog.logInfo(TAG, "fileName = " + fileName);

        try {
            // reset returns the reused player to idle, which setDataSource needs after an earlier
            // play or stop; prepare runs synchronously on the calling thread.
            player.reset();
            player.setDataSource(fileName);
            player.prepare();
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (selectedView != null) {
                        View holdView = selectedView.get();
                        if (holdView != null)
                            holdView.setSelected(false);
                    }
                }
            });
        } catch (Exception e) {
            DsLog.logError("SoundPlayer", e.getMessage());
        }
    }

    /**
     * Drops the view reference but leaves the view selected; play deselects the view itself.
     */
    public synchronized void stop() {
        DsLog.logInfo(TAG, "start");
        if (player != null) {
            player.stop();
            selectedView = null;
        }
    }
}
