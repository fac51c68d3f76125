package com.intel.inde.mp.android;

import android.media.MediaFormat;

/** Stand-in for the Intel media pack's video format: codec, size, bit rate, frame rate and key frame interval, kept in a MediaFormat. */
public class VideoFormatAndroid {
    private final MediaFormat format;

    public VideoFormatAndroid(String mimeType, int width, int height) {
        format = MediaFormat.createVideoFormat(mimeType, width, height);
    }

    public void setVideoBitRateInKBytes(int bitRate) {
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate * 1024 * 8);
    }

    public void setVideoFrameRate(int frameRate) {
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    }

    public void setVideoIFrameInterval(int interval) {
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, interval);
    }

    public String getMimeType() {
        return format.getString(MediaFormat.KEY_MIME);
    }

    public int getVideoFrameRate() {
        return format.getInteger(MediaFormat.KEY_FRAME_RATE);
    }
}
