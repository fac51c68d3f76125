package unnamed

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer

import com.meldaro.kids.stopmotion.MainActivity

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.nio.ByteBuffer

/**
 * The merge of startEncoding, started once both threads ended: the temp video track and, if
 * there is one, the temp audio track are muxed into <outputPath>.mp4 of the videos folder. The
 * temps are deleted, and the video's path, or null on failure, is the reply on the main thread.
 */
class MergeTask(
    private val tempAudioPath: String,
    private val outputPath: String,
    private val tempVideoPath: String,
    private val activity: MainActivity,
    private val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        val videoDirectory = activity.videoDirectory()
        val videoFile = File(videoDirectory, "$outputPath.mp4")
        val value = try {
            val muxer = MediaMuxer(videoFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val extractors = listOf(tempVideoPath, tempAudioPath).filter { it.isNotEmpty() }.map { path ->
                    MediaExtractor().also { it.setDataSource(path); it.selectTrack(0) }
                }
                val tracks = extractors.map { muxer.addTrack(it.getTrackFormat(0)) }
                muxer.start()
                val buffer = ByteBuffer.allocate(1 shl 20)
                val info = MediaCodec.BufferInfo()
                extractors.forEachIndexed { i, extractor ->
                    while (true) {
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                        muxer.writeSampleData(tracks[i], buffer, info)
                        extractor.advance()
                    }
                    extractor.release()
                }
                muxer.stop()
            } finally {
                runCatching { muxer.release() }
            }
            videoFile.absolutePath
        } catch (e: Exception) {
            android.util.Log.e("SMAndroid", "Merging the video failed", e)
            null
        }
        File(tempVideoPath).delete()
        File(tempAudioPath).delete()
        activity.mainHandler.post { activity.sendResultOnce(result, value) }
    }
}
