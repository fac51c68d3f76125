package unnamed

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer

import com.meldaro.kids.stopmotion.MainActivity

import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.roundToInt

/**
 * The audio thread of startEncoding: the clips of the sound intervals, joined and cut to
 * durationSeconds, become an AAC track in <outputPath>_temp.m4a, whose path goes into
 * tempAudioPath. Without sound there is no audio track and tempAudioPath stays empty.
 */
class AudioEncodingTask(
    private val activity: MainActivity,
    private val outputPath: String,
    private val tempVideoPath: ValueHolder<String>,
    private val tempAudioPath: ValueHolder<String>,
    private val appChannel: MethodChannel,
    private val result: MethodChannel.Result,
    private val soundIntervals: List<SoundInterval>,
) : Runnable {

    init {
        // Runs on the main thread in startEncoding, before either thread starts, so a repeat call
        // starts from a clean state.
        activity.audioThreadEnded = false
        activity.lastAudioIndex = -1
        activity.isFinished = false
    }

    override fun run() {
        val failed = try {
            encode()
            false
        } catch (e: Exception) {
            android.util.Log.e("SMAndroid", "Audio encoding failed", e)
            true
        }
        // The end is handled on the main thread, where the video thread's end is handled too.
        activity.mainHandler.post {
            activity.audioThreadEnded = true
            if (failed) activity.isFinished = true
            activity.finishWhenReady(outputPath, tempAudioPath.value!!, tempVideoPath.value!!, result)
        }
    }

    private fun encode() {
        val videoDirectory = activity.videoDirectory()

        // Each clip is decoded to a 16-bit WAV, and its [start, end) ms are appended, brought to the
        // rate and channels of the first clip: resampled, mono copied to both channels or stereo
        // averaged to one.
        val pcm = ByteArrayOutputStream()
        var sampleRate = 0
        var channels = 0
        soundIntervals.forEachIndexed { i, interval ->
            val wavFile = File(videoDirectory, "${outputPath}_temp_$i.wav")
            if (!MainActivity.extractAudioToWav(interval.path, wavFile.absolutePath)) {
                throw IOException("No audio decoded from ${interval.path}")
            }
            val wav = wavFile.readBytes()
            wavFile.delete()
            val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
            val clipChannels = header.getShort(22).toInt()
            val clipRate = header.getInt(24)
            if (i == 0) {
                channels = clipChannels
                sampleRate = clipRate
            }
            val clipFrameBytes = clipChannels * 2
            val from = (44 + interval.start * clipRate / 1000 * clipFrameBytes).coerceAtMost(wav.size.toLong()).toInt()
            val to = (44 + interval.end * clipRate / 1000 * clipFrameBytes).coerceIn(from.toLong(), wav.size.toLong()).toInt()
            val clip = ByteBuffer.wrap(wav, from, to - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val frames = (clip.remaining() / clipChannels).toLong() * sampleRate / clipRate
            val out = ByteBuffer.allocate((frames * channels * 2).toInt()).order(ByteOrder.LITTLE_ENDIAN)
            for (frame in 0 until frames) {
                val at = (frame * clipRate / sampleRate).toInt() * clipChannels
                for (c in 0 until channels) {
                    out.putShort(if (channels == 1) {
                        ((0 until clipChannels).sumOf { clip.get(at + it).toInt() } / clipChannels).toShort()
                    } else {
                        clip.get(at + minOf(c, clipChannels - 1))
                    })
                }
            }
            pcm.write(out.array())
        }
        val frameBytes = channels * 2
        val data = pcm.toByteArray().let { it.copyOf(minOf(it.size, activity.durationSeconds * sampleRate * frameBytes)) }
        if (data.isEmpty()) return

        val tempAudioFile = File(videoDirectory, "${outputPath}_temp.m4a")
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val muxer = MediaMuxer(tempAudioFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        var offset = 0
        var second = -1
        try {
            VideoEncodingTask.encodeInto(codec, muxer) { inIdx ->
                val presentationTimeUs = offset / frameBytes * 1_000_000L / sampleRate
                val inBuf = codec.getInputBuffer(inIdx)!!
                inBuf.clear()
                val size = minOf(inBuf.remaining(), data.size - offset)
                if (size > 0) {
                    inBuf.put(data, offset, size)
                    codec.queueInputBuffer(inIdx, 0, size, presentationTimeUs, 0)
                    offset += size
                    // Progress goes to Dart each time the audio reaches a new second.
                    val chunkSecond = (offset.toDouble() / (sampleRate * frameBytes)).roundToInt() - 1
                    if (chunkSecond != second) {
                        second = chunkSecond
                        activity.mainHandler.post {
                            activity.lastAudioIndex = chunkSecond
                            VideoEncodingTask.reportProgress(activity, appChannel)
                        }
                    }
                } else {
                    codec.queueInputBuffer(inIdx, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                }
                size > 0
            }
            muxer.stop()
        } finally {
            runCatching { codec.stop(); codec.release() }
            runCatching { muxer.release() }
        }
        tempAudioPath.value = tempAudioFile.absolutePath
    }
}
