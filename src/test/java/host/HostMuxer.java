package host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's muxer (a phone's part): keeps each track's format and every sample with its time and
 * flags, and writes them on stop() to the file that {@link HostExtractor} reads back.
 */
@Implements(MediaMuxer.class)
public class HostMuxer {
    static final int MAGIC = 0x484d5558;

    private String path;
    private boolean started;
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<HostExtractor.Sample> samples = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        new FileOutputStream(path).close();
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        formats.add(format);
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
    protected void setOrientationHint(int degrees) {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (!started || trackIndex < 0 || trackIndex >= formats.size()) {
            throw new IllegalStateException("writeSampleData() is called in invalid state");
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        byte[] data = new byte[info.size];
        ByteBuffer view = byteBuf.duplicate();
        view.position(info.offset);
        view.get(data);
        samples.add(new HostExtractor.Sample(trackIndex, info.presentationTimeUs, info.flags, data));
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        started = false;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(MAGIC);
            out.writeInt(formats.size());
            for (MediaFormat format : formats) {
                writeFormat(out, format);
            }
            out.writeInt(samples.size());
            for (HostExtractor.Sample sample : samples) {
                out.writeInt(sample.track);
                out.writeLong(sample.timeUs);
                out.writeInt(sample.flags);
                out.writeInt(sample.data.length);
                out.write(sample.data);
            }
        }
    }

    @Implementation
    protected void release() {
    }

    private static void writeFormat(DataOutputStream out, MediaFormat format) throws IOException {
        out.writeInt(format.getKeys().size());
        for (String key : format.getKeys()) {
            int type = format.getValueTypeForKey(key);
            out.writeUTF(key);
            out.writeInt(type);
            switch (type) {
                case MediaFormat.TYPE_INTEGER:
                    out.writeInt(format.getInteger(key));
                    break;
                case MediaFormat.TYPE_LONG:
                    out.writeLong(format.getLong(key));
                    break;
                case MediaFormat.TYPE_FLOAT:
                    out.writeFloat(format.getFloat(key));
                    break;
                case MediaFormat.TYPE_STRING:
                    out.writeUTF(format.getString(key));
                    break;
                case MediaFormat.TYPE_BYTE_BUFFER:
                    ByteBuffer buffer = format.getByteBuffer(key).duplicate();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    break;
                default:
                    out.writeInt(0);
            }
        }
    }
}
