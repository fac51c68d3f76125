/*
 * Stands in for MediaExtractor under Robolectric. setDataSource fills the track formats and
 * samples either from a RIFF WAVE file or from a Java object stream, then sorts the samples by
 * time. The object stream holds a list of format maps followed by a list of Sample. A cursor walks
 * the sorted list, and selectTrack and advance move it past samples of tracks that are not
 * selected. The sample getters report the sample under the cursor, or -1 once the list is
 * exhausted.
 */
package host;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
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
    /**
     * One sample: its track index, its time in microseconds, its flags and its bytes. It is
     * Serializable so that a written list can be read back.
     */
    static final class Sample implements Serializable {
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
    /**
     * Not final: the object-stream path replaces this list with the one it reads.
     */
    private List<Sample> samples = new ArrayList<>();
    private final BitSet selected = new BitSet();
    /**
     * The index into samples. It only moves forward.
     */
    private int cursor;

    @Implementation
    @SuppressWarnings("unchecked")
    protected void setDataSource(String path) throws IOException {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            // The first four bytes decide the format: "RIFF" means WAV, and anything else is read
            // as serialized objects. A file under four bytes throws here and is wrapped in
            // IOException.
            if (new String(bytes, 0, 4, "US-ASCII").equals("RIFF")) {
                readWav(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
            } else {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // Each map entry picks its setter by value type. Any type not listed is cast to
                // Float, and a failed cast ends up as the wrapped IOException.
                for (HashMap<String, Object> map : (List<HashMap<String, Object>>) in.readObject()) {
                    MediaFormat format = new MediaFormat();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof byte[]) {
                            format.setByteBuffer(entry.getKey(), ByteBuffer.wrap((byte[]) value));
                        } else if (value instanceof String) {
                            format.setString(entry.getKey(), (String) value);
                        } else if (value instanceof Integer) {
                            format.setInteger(entry.getKey(), (Integer) value);
                        } else if (value instanceof Long) {
                            format.setLong(entry.getKey(), (Long) value);
                        } else {
                            format.setFloat(entry.getKey(), (Float) value);
                        }
                    }
                    formats.add(format);
                }
                samples = (List<Sample>) in.readObject();
            }
        } catch (Exception e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
        // The sort is stable, so samples with the same time keep their file order while samples of
        // different tracks are interleaved.
        samples.sort(Comparator.comparingLong(s -> s.timeUs));
    }

    /** A RIFF WAVE file of 16-bit or float PCM: one audio/raw track in 4096-byte samples. */
    private void readWav(ByteBuffer wav) throws IOException {
        int frameSize = 0;
        // Skips the 12-byte RIFF/WAVE header. Each chunk then starts with a 4-byte id and a 4-byte
        // little-endian size.
        wav.position(12);
        while (wav.remaining() >= 8) {
            String id = new String(new byte[] {wav.get(), wav.get(), wav.get(), wav.get()}, "US-ASCII");
            int size = wav.getInt();
            int start = wav.position();
            if (id.equals("fmt ")) {
                // Format tag 3 is IEEE float. Any other tag is treated as 16-bit PCM. The channel
                // count and the sample rate follow.
                int encoding = wav.getShort() == 3 ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_PCM_16BIT;
                int channels = wav.getShort();
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.getInt(), channels);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
                formats.add(format);
                // Block align, the bytes per frame, sits at offset 12 of the fmt chunk; for
                // example, 16-bit stereo gives 4.
                frameSize = wav.getShort(start + 12);
            } else if (id.equals("data") && frameSize > 0) {
                // The sample size is rounded down to whole frames: frameSize 6 gives 4092. A
                // sample's time is the number of frames before it divided by the rate, so offset
                // 4092 is 682 frames, which at 44100 Hz gives 15464 µs.
                int chunk = 4096 / frameSize * frameSize;
                int rate = formats.get(0).getInteger(MediaFormat.KEY_SAMPLE_RATE);
                for (int offset = 0; offset < size; offset += chunk) {
                    byte[] data = new byte[Math.min(chunk, size - offset)];
                    wav.position(start + offset);
                    wav.get(data);
                    samples.add(new Sample(0, offset / frameSize * 1_000_000L / rate, MediaExtractor.SAMPLE_FLAG_SYNC, data));
                }
                return;
            }
            // Chunks are padded to an even length, so an odd size skips one extra byte.
            wav.position(start + size + (size & 1));
        }
        // Reached when the chunks run out before a data chunk that follows a fmt chunk.
        throw new IOException("no PCM data");
    }

    @Implementation
    protected final int getTrackCount() {
        return formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // A copy is returned, so changes made by the caller do not alter the stored format.
        return new MediaFormat(formats.get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.set(index);
        // The cursor only moves forward, so samples passed before a track was selected are not
        // revisited.
        skipUnselected();
    }

    @Implementation
    protected boolean advance() {
        // Once the end is reached, advance stays false and the cursor stays put.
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
        // The bytes are written from offset, the limit is set to their end and the position is put
        // back at offset, so the reader sees exactly one sample. A buffer that is too small throws
        // BufferOverflowException.
        byteBuf.clear();
        byteBuf.position(offset);
        byteBuf.put(sample.data);
        byteBuf.limit(offset + sample.data.length);
        byteBuf.position(offset);
        return sample.data.length;
    }

    @Implementation
    protected long getSampleTime() {
        // -1 marks the end of the samples, as readers that loop on the sample time expect.
        return current() == null ? -1 : current().timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        return current() == null ? -1 : current().flags;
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
