/*
 * Stands in for MediaMuxer under Robolectric: addTrack turns each MediaFormat into a map of plain
 * values, and writeSampleData copies sample bytes into a list. stop then serializes the format
 * list, followed by the sample list. addTrack after start, start with no track, writeSampleData
 * when not started, and stop before start each throw IllegalStateException.
 */
package host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's muxer (a phone's part): keeps each track's format and every sample with its time and
 * flags, and writes them on stop() to the file that {@link HostExtractor} reads back.
 */
@Implements(MediaMuxer.class)
public class HostMuxer {
    private String path;
    private boolean started;
    /**
     * One map per track; a map's position in the list is the track index that addTrack hands out.
     */
    private final ArrayList<HashMap<String, Object>> formats = new ArrayList<>();
    private final ArrayList<HostExtractor.Sample> samples = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // Opening and closing the stream creates or empties the file at once, so a path that
        // cannot be written fails here rather than at stop.
        new FileOutputStream(path).close();
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        HashMap<String, Object> map = new HashMap<>();
        for (String key : format.getKeys()) {
            int type = format.getValueTypeForKey(key);
            // Byte buffers become byte[] copies of everything up to their limit, strings stay
            // strings, and every other type goes through getNumber. The map thus holds only values
            // that ObjectOutputStream can write.
            map.put(key, type == MediaFormat.TYPE_BYTE_BUFFER
                    ? bytes(format.getByteBuffer(key), 0, format.getByteBuffer(key).limit())
                    : type == MediaFormat.TYPE_STRING ? format.getString(key) : format.getNumber(key));
        }
        formats.add(map);
        // The first track gets index 0, the second gets 1, and so on.
        return formats.size() - 1;
    }

    @Implementation
    protected void start() {
        if (formats.isEmpty()) {
            throw new IllegalStateException("Failed to start the muxer");
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (!started || trackIndex < 0 || trackIndex >= formats.size()) {
            throw new IllegalStateException("writeSampleData() is called in invalid state");
        }
        // Buffers flagged as codec config are not stored as samples.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // Only the key-frame bit of the flags is kept, and the bytes copied are the info.size
            // bytes starting at info.offset.
            samples.add(new HostExtractor.Sample(trackIndex, info.presentationTimeUs,
                    info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME, bytes(byteBuf, info.offset, info.size)));
        }
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        started = false;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            // ObjectInputStream returns objects in the order they were written, so formats come
            // back first and samples second.
            out.writeObject(formats);
            out.writeObject(samples);
        }
    }

    @Implementation
    protected void release() {
    }

    private static byte[] bytes(ByteBuffer buffer, int offset, int size) {
        byte[] data = new byte[size];
        // Working on a duplicate leaves the caller's position and limit untouched; get throws
        // BufferUnderflowException if fewer than size bytes follow offset.
        ByteBuffer view = buffer.duplicate();
        view.position(offset);
        view.get(data);
        return data;
    }
}
