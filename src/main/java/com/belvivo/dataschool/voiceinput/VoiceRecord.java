package com.belvivo.dataschool.voiceinput;

/**
 * One voice recording made with VoiceInputView: started at startTime, and after finish() it holds
 * the file path and the length in whole seconds.
 */
public class VoiceRecord {
    /**
     * Milliseconds from System.currentTimeMillis, like endTime; it must be set before finish().
     */
    public long startTime;
    public long endTime;
    public int duration;
    public String filePath;

    /**
     * Ends the recording now. The duration is truncated to whole seconds, so 1999 ms gives 1.
     */
    public void finish(String recordFilePath) {
        this.filePath = recordFilePath;
        this.endTime = System.currentTimeMillis();
        // Wall-clock times, so a clock change during the recording skews the duration.
        this.duration = (int) ((this.endTime - this.startTime) / 1000);
    }
}
