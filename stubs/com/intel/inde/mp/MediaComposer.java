package com.intel.inde.mp;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.VideoFormatAndroid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Intel media pack's composer: joins its source files' video into the target file through MediaExtractor and MediaMuxer. */
public class MediaComposer {
    // Runs on a thread of its own, without re-encoding, so every source must be in the target
    // format's codec. Each source starts one frame (at the target frame rate) after the last sample
    // of the one before. Reports start, progress per source, then done or the error.
    private final AndroidMediaObjectFactory factory;
    private final IProgressListener listener;
    private final List<MediaExtractor> sources = new ArrayList<>();
    private String targetFile;
    private VideoFormatAndroid videoFormat;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener progressListener) {
        this.factory = factory;
        this.listener = progressListener;
    }

    /** Opens the file at once: a file that cannot be read throws here. */
    public void addSourceFile(String fileName) throws IOException {
        sources.add(factory.createExtractor(fileName));
    }

    public void setTargetFile(String fileName) {
        targetFile = fileName;
    }

    public void setTargetVideoFormat(VideoFormatAndroid format) {
        videoFormat = format;
    }

    /**
     * This stub has no stop or pause, so onMediaPause and onMediaStop are never called, unlike the
     * media pack's composer, which offers stop() and pause().
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }, "MediaComposer").start();
    }

    private void compose() {
        listener.onMediaStart();
        MediaMuxer muxer = null;
        try {
            muxer = factory.createMuxer(targetFile);
            long gapUs = 1000000L / videoFormat.getVideoFrameRate();
            long offsetUs = 0;
            int track = -1;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < sources.size(); i++) {
                MediaExtractor extractor = sources.get(i);
                // Only each source's first video track is copied and audio is dropped, whereas the
                // media pack's composer also joins audio set through a target audio format.
                int sourceTrack = videoTrack(extractor);
                MediaFormat format = extractor.getTrackFormat(sourceTrack);
                if (track < 0) {
                    track = muxer.addTrack(format);
                    muxer.start();
                }
                extractor.selectTrack(sourceTrack);
                ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                        : format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2);
                long lastUs = 0;
                int size;
                while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                    lastUs = extractor.getSampleTime();
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    info.set(0, size, offsetUs + lastUs, flags);
                    muxer.writeSampleData(track, buffer, info);
                    extractor.advance();
                }
                extractor.release();
                offsetUs += lastUs + gapUs;
                listener.onMediaProgress((i + 1f) / sources.size());
            }
            muxer.stop();
        } catch (Exception e) {
            listener.onError(e);
            return;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
        listener.onMediaDone();
    }

    private int videoTrack(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                if (!mime.equals(videoFormat.getMimeType())) {
                    throw new IOException("Cannot join " + mime + " into " + videoFormat.getMimeType());
                }
                return i;
            }
        }
        throw new IOException("No video track to join");
    }
}
