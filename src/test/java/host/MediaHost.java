package host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's media part under Robolectric: an AVC encoder in the codec list that takes sizes up
 * to 1920x1088, and pass-through codecs (AVC encoder, AAC, raw audio) whose buffers hold a whole frame.
 * Files written by MediaMuxer are read back by MediaExtractor through {@link HostMuxer} and
 * {@link HostExtractor} (registered in robolectric.properties). Call {@link #install()} first.
 */
public final class MediaHost {
    private static final int VIDEO_BUFFER = 1920 * 1088 * 3 / 2;
    private static final int AUDIO_BUFFER = 64 * 1024;

    private MediaHost() {
    }

    public static void install() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088);
        avc.setString("size-range", "16x16-1920x1088");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(VIDEO_BUFFER, VIDEO_BUFFER, copy));
        for (String audio : new String[] {MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_RAW}) {
            ShadowMediaCodec.addEncoder(audio, new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER, AUDIO_BUFFER, copy));
            ShadowMediaCodec.addDecoder(audio, new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER, AUDIO_BUFFER, copy));
        }
    }

    /** Writes a 16-bit PCM WAV file holding a tone of the given length. */
    public static void writeWav(String path, int sampleRate, int channels, double seconds) throws IOException {
        int frames = (int) (sampleRate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames * channels; i++) {
            wav.putShort((short) (8000 * Math.sin(i / channels * 2 * Math.PI * 440 / sampleRate)));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wav.array());
        }
    }
}
