package host;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media extractor (a phone's part): reads the files {@link HostMuxer} wrote, and PCM
 * WAV files as one audio/raw track, sample by sample in time order over the selected tracks.
 */
@Implements(MediaExtractor.class)
public class HostExtractor {
    static final class Sample {
        final int track;
        final long timeUs;
        final int flags;
        final byte[] data;

        Sample(int track, long timeUs, int flags, byte[] data) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final BitSet selected = new BitSet();
    private int cursor;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
        if (bytes.length >= 12 && new String(bytes, 0, 4, "US-ASCII").equals("RIFF")) {
            readWav(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
        } else {
            readHostFile(path);
        }
        samples.sort(Comparator.comparingLong(s -> s.timeUs));
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        setDataSource(uri.getPath());
    }

    private void readHostFile(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readInt() != HostMuxer.MAGIC) {
                throw new IOException("Failed to instantiate extractor.");
            }
            int tracks = in.readInt();
            for (int t = 0; t < tracks; t++) {
                formats.add(readFormat(in));
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int track = in.readInt();
                long timeUs = in.readLong();
                int flags = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                samples.add(new Sample(track, timeUs, flags & MediaExtractor.SAMPLE_FLAG_SYNC, data));
            }
        } catch (IOException e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
    }

    private static MediaFormat readFormat(DataInputStream in) throws IOException {
        MediaFormat format = new MediaFormat();
        int keys = in.readInt();
        for (int k = 0; k < keys; k++) {
            String key = in.readUTF();
            switch (in.readInt()) {
                case MediaFormat.TYPE_INTEGER:
                    format.setInteger(key, in.readInt());
                    break;
                case MediaFormat.TYPE_LONG:
                    format.setLong(key, in.readLong());
                    break;
                case MediaFormat.TYPE_FLOAT:
                    format.setFloat(key, in.readFloat());
                    break;
                case MediaFormat.TYPE_STRING:
                    format.setString(key, in.readUTF());
                    break;
                case MediaFormat.TYPE_BYTE_BUFFER:
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    format.setByteBuffer(key, ByteBuffer.wrap(bytes));
                    break;
                default:
                    in.readInt();
            }
        }
        return format;
    }

    /** A RIFF WAVE file of 16-bit or float PCM: one audio/raw track in 4096-byte samples. */
    private void readWav(ByteBuffer wav) throws IOException {
        int channels = 0;
        int rate = 0;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int frameSize = 0;
        wav.position(12);
        while (wav.remaining() >= 8) {
            String id = new String(new byte[] {wav.get(), wav.get(), wav.get(), wav.get()}, "US-ASCII");
            int size = wav.getInt();
            int start = wav.position();
            if (id.equals("fmt ")) {
                encoding = wav.getShort() == 3 ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_PCM_16BIT;
                channels = wav.getShort();
                rate = wav.getInt();
                wav.getInt();
                frameSize = wav.getShort();
            } else if (id.equals("data") && frameSize > 0) {
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
                formats.add(format);
                int chunk = 4096 / frameSize * frameSize;
                for (int offset = 0; offset < size; offset += chunk) {
                    byte[] data = new byte[Math.min(chunk, size - offset)];
                    wav.position(start + offset);
                    wav.get(data);
                    long timeUs = offset / frameSize * 1_000_000L / rate;
                    samples.add(new Sample(0, timeUs, MediaExtractor.SAMPLE_FLAG_SYNC, data));
                }
                return;
            }
            wav.position(start + size + (size & 1));
        }
        throw new IOException("Failed to instantiate extractor.");
    }

    @Implementation
    protected final int getTrackCount() {
        return formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(formats.get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.set(index);
        skipUnselected();
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.clear(index);
        skipUnselected();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        cursor = 0;
        skipUnselected();
        while (current() != null && current().timeUs < timeUs) {
            advance();
        }
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) {
            return false;
        }
        cursor++;
        skipUnselected();
        return current() != null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        Sample sample = current();
        if (sample == null) {
            return -1;
        }
        if (byteBuf.capacity() - offset < sample.data.length) {
            throw new IllegalArgumentException("buffer too small");
        }
        byteBuf.clear();
        byteBuf.position(offset);
        byteBuf.put(sample.data);
        byteBuf.limit(offset + sample.data.length);
        byteBuf.position(offset);
        return sample.data.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current() == null ? -1 : current().track;
    }

    @Implementation
    protected long getSampleTime() {
        return current() == null ? -1 : current().timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        return current() == null ? -1 : current().flags;
    }

    @Implementation
    protected long getSampleSize() {
        return current() == null ? -1 : current().data.length;
    }

    @Implementation
    protected void release() {
    }

    private Sample current() {
        return cursor < samples.size() ? samples.get(cursor) : null;
    }

    private void skipUnselected() {
        while (cursor < samples.size() && !selected.get(samples.get(cursor).track)) {
            cursor++;
        }
    }
}
