package com.meldaro.kids.stopmotion.render;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records what is drawn between beginCaptureFrame and endCaptureFrame into an mp4 segment: the
 * drawing goes to an offscreen framebuffer of the output resolution, is read back with
 * glReadPixels and fed to an AVC encoder whose output a MediaMuxer writes. Each frame is stamped
 * with the time since start. All but setOutputResolution and isStarted run on the GL thread.
 */
public class VideoCapture {
    private static final String MIME_TYPE = "video/avc";
    private static final int BIT_RATE = 4000000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private int width = 1280;
    private int height = 720;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int trackIndex;
    private boolean muxerStarted;
    private boolean started;
    private long startTimeNs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // Framebuffer, its colour texture and depth buffer, made at the resolution they were made for.
    private int[] framebuffer;
    private int framebufferWidth;
    private int framebufferHeight;
    private final int[] savedViewport = new int[4];
    private ByteBuffer pixels;
    private byte[] rgba;
    private byte[] yuv;

    /** Recording needs no context. */
    public VideoCapture(Context context) {
    }

    /** Width and height of the next segments; both even. */
    public void setOutputResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isStarted() {
        return started;
    }

    /** Opens a segment at path. */
    public void start(String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerStarted = false;
        startTimeNs = System.nanoTime();
        started = true;
    }

    /** Sends what follows to the offscreen framebuffer. */
    public void beginCaptureFrame() {
        if (framebuffer == null || framebufferWidth != width || framebufferHeight != height) {
            createFramebuffer();
        }
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    /** Reads the frame back, encodes it, and returns drawing to the screen. */
    public void endCaptureFrame() {
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        pixels.rewind();
        pixels.get(rgba);
        rgbaToNv12();
        queue(yuv, (System.nanoTime() - startTimeNs) / 1000, 0);
    }

    /** Ends the stream and finishes the segment's file. */
    public void stop() {
        queue(new byte[0], (System.nanoTime() - startTimeNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        encoder.stop();
        encoder.release();
        encoder = null;
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
        muxer = null;
        started = false;
    }

    private void createFramebuffer() {
        if (framebuffer != null) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, framebuffer, 1);
            GLES20.glDeleteRenderbuffers(1, framebuffer, 2);
        }
        framebuffer = new int[3];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glGenTextures(1, framebuffer, 1);
        GLES20.glGenRenderbuffers(1, framebuffer, 2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebuffer[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, framebuffer[2]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, framebuffer[1], 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, framebuffer[2]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        framebufferWidth = width;
        framebufferHeight = height;
        pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        rgba = new byte[width * height * 4];
        yuv = new byte[width * height * 3 / 2];
    }

    /** RGBA rows from glReadPixels (bottom row first) to NV12, top row first. */
    private void rgbaToNv12() {
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int r = rgba[row + x * 4] & 0xff;
                int g = rgba[row + x * 4 + 1] & 0xff;
                int b = rgba[row + x * 4 + 2] & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = chroma + y / 2 * width + x;
                    yuv[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /** Hands data to the encoder, waiting for an input buffer, and passes on what it made. */
    private void queue(byte[] data, long presentationTimeUs, int flags) {
        int index;
        while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        ByteBuffer input = encoder.getInputBuffer(index);
        input.clear();
        input.put(data);
        encoder.queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
        drain((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
    }

    /** Writes the encoder's output to the muxer; at the end of the stream, until the last buffer. */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                // The codec config came with the format change.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
