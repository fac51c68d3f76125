package com.intel.inde.mp.android;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaMuxer;

import java.io.IOException;

/** Stand-in for the Intel media pack's factory of Android media objects: the extractors and muxer MediaComposer uses. */
public class AndroidMediaObjectFactory {

    public AndroidMediaObjectFactory(Context context) {
    }

    /** An extractor reading the file; an unreadable file throws here. */
    public MediaExtractor createExtractor(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        return extractor;
    }

    public MediaMuxer createMuxer(String path) throws IOException {
        return new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }
}
