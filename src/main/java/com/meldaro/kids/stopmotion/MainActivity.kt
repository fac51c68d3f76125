/*
 * Hosts the Flutter UI on an engine from EngineCache, wires three method channels and a native ad
 * factory to it, and does the native work of turning image frames and sound intervals into a saved
 * video. startEncoding resets the per-run counters, then starts one audio and one video encoding
 * thread that share two temp-path holders. finishWhenReady starts a merge thread only once both
 * thread-ended flags are true. sendResultOnce lets only the first reply of a run reach Dart.
 * saveVideoToGallery copies a finished file from videoDirectory into the public Movies/StopMotion
 * folder, and the companion object holds static helpers for decoding audio to WAV, downsampling
 * bitmaps and checking encoder sizes.
 */
package com.meldaro.kids.stopmotion

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.roundToInt

import unnamed.AppChannelHandler
import unnamed.AudioEncodingTask
import unnamed.EncoderHolder
import unnamed.EngineCache
import unnamed.ImageFrame
import unnamed.MergeTask
import unnamed.NativeAdViewFactory
import unnamed.SavedToGalleryReply
import unnamed.ScanCompletedLogger
import unnamed.SecondaryChannelHandler
import unnamed.SoundInterval
import unnamed.ValueHolder
import unnamed.VideoEncodingTask
import unnamed.VolumeHudChannelHandler

class MainActivity: FlutterActivity() {
    /**
     * Channel names registered in configureFlutterEngine; the volume HUD channel name is written
     * inline there.
     */
    private val appPackageName = "com.meldaro.stopmotion"
    private val secondaryAppPackageName = "com.meldaro.stopmotion.secondary"
    /**
     * Relative to the app-specific external files folder; see videoDirectory.
     */
    private val videoDirectoryPath = "stopmotion/videos"
    /**
     * Key under which the native ad factory is stored in, and later removed from, the ads plugin's
     * factory map.
     */
    private val nativeAdFactoryId = "native_ad_factory_id"
    private val frameDurationMillis = 2000.0

    private lateinit var encoderHolder: EncoderHolder
    lateinit var appChannel: MethodChannel
    private lateinit var secondaryChannel: MethodChannel
    /**
     * Guards resultSent, so the check-and-set in sendResultOnce stays atomic when several threads
     * answer.
     */
    private val lock = Any()
    private lateinit var pendingResult: MethodChannel.Result
    /**
     * When true, finishWhenReady answers null at once instead of merging.
     */
    var isFinished = false
    var volumeControlEnabled = false

    /**
     * finishWhenReady needs both flags true before it starts a merge; nothing in this class sets
     * them.
     */
    var audioThreadEnded = false
    var videoThreadEnded = false
    private var resultSent = false
    /**
     * Both values are set by startEncoding for each run.
     */
    var expectedFrames = 0
    var durationSeconds = 0
    var lastVideoIndex = -1
    var lastAudioIndex = -1
    var progressIndex = -1

    /**
     * Posts channel replies onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The activity uses the engine returned by EngineCache.get instead of creating its own.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine {
        return EngineCache.get(context)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The ads plugin is registered here so that the lookup by class further down can find it.
        flutterEngine.plugins.add(GoogleMobileAdsPlugin())
        super.configureFlutterEngine(flutterEngine)

        val dartExecutor = flutterEngine.dartExecutor
        // Each handler receives this activity, so it can call back into the public methods and
        // fields below.
        MethodChannel(
            dartExecutor.binaryMessenger,
            "com.meldaro.stopmotion.volume_hud"
        ).setMethodCallHandler(VolumeHudChannelHandler(this))
        secondaryChannel = MethodChannel(
            dartExecutor.binaryMessenger,
            secondaryAppPackageName).also {
            it.setMethodCallHandler(SecondaryChannelHandler(this))
        }


        appChannel = MethodChannel(
            dartExecutor.binaryMessenger,
            appPackageName).also {
            it.setMethodCallHandler(AppChannelHandler(this))
        }
        val adFactory = NativeAdViewFactory(layoutInflater)
        // The plugin's simple class name serves as the log tag in both branches.
        GoogleMobileAdsPlugin::class.java.simpleName.also {
            val nativeAdPlugin = flutterEngine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin?
            if (nativeAdPlugin != null) {
                val map = nativeAdPlugin.nativeAdFactories
                // If a factory already exists under the same id, it is kept, the new one is
                // dropped, and an error is logged.
                if (map.containsKey(nativeAdFactoryId)) {
                    android.util.Log.e(it, "A NativeAdFactory with the following factoryId already exists: $nativeAdFactoryId")
                } else {
                    map[nativeAdFactoryId] = adFactory
                }
            } else {
                io.flutter.Log.e(it, "Could not find a ${GoogleMobileAdsPlugin::class.java.simpleName} instance. The plugin may have not been registered.")
            }
        }
    }

    /**
     * Removes the factory added in configureFlutterEngine, which holds this activity's
     * layoutInflater.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        (flutterEngine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin?)?.apply { this.nativeAdFactories.remove(nativeAdFactoryId) }
    }


    /**
     * Prepares a fresh run and starts the audio and video encoding threads, handing both the same
     * result so that either may answer through sendResultOnce.
     */
    fun startEncoding(
        imagePaths: List<ImageFrame>,
        soundIntervals: List<SoundInterval>,
        outputPath: String,
        frameRate: Double,
        quality: Int,
        videoWidth: Int,
        videoHeight: Int,
        appChannel: MethodChannel,
        result: MethodChannel.Result,
    ) {
        // Per-run reset, so that sendResultOnce answers this run's result even after an earlier
        // run.
        progressIndex = -1
        resultSent = false
        // Both holders start empty, and the same two holder objects go to both threads.
        val tempVideoPath = ValueHolder<String>()
        tempVideoPath.value = ""
        val tempAudioPath = ValueHolder<String>()
        tempAudioPath.value = ""

        // When outputPath has no separator, the temp file's parent is videoDirectory itself, so
        // the whole folder, including earlier outputs and temp files, is deleted and then
        // recreated empty.
        val videoDirectory = videoDirectory()
        val tempAudioFile = File(videoDirectory, "${outputPath}_temp.m4a")
        if (tempAudioFile.parentFile?.exists() == true) {
            tempAudioFile.parentFile?.apply { this.deleteRecursively() }
        }
        tempAudioFile.parentFile?.mkdirs()

        // The image count divided by frameRate and rounded: 25 images at 12.0 gives 2.08, which is
        // stored as 2.
        val framesCount = (imagePaths.size * 1.0 / frameRate).roundToInt().coerceAtLeast(0)
        expectedFrames = framesCount
        // The sum of end minus start over all intervals, in milliseconds; integer division then
        // drops the remainder, so 2999 ms counts as 2 seconds.
        val soundDurationMs = soundIntervals.sumOf { it.end - it.start }
        val soundSeconds = (soundDurationMs / 1000L).toInt()
        // Capped by the frame-based count, so 5 sound seconds with framesCount 2 gives 2.
        durationSeconds = soundSeconds.coerceAtMost(framesCount).coerceAtLeast(0)

        // The two threads start back to back and run concurrently; neither waits for the other
        // here.
        Thread(
            AudioEncodingTask(
                this,
                outputPath,
                tempVideoPath,
                tempAudioPath,
                appChannel,
                result,
                soundIntervals,
            )
        ).start()


        Thread(
            VideoEncodingTask(
                this,
                outputPath,
                quality,
                videoWidth,
                videoHeight,
                imagePaths,
                frameRate,
                tempAudioPath,
                tempVideoPath,
                appChannel,
                result,
            )
        ).start()
    }


    /** The folder of startEncoding's videos and temp files, also read by its threads. */
    fun videoDirectory() = File("${getExternalFilesDir(null)!!.absolutePath}/$videoDirectoryPath")

    /**
     * If only one thread-ended flag is set, nothing happens; a later call made after both are true
     * starts the merge on a new thread.
     */
    fun finishWhenReady(
        outputPath: String,
        tempAudioPath: String,
        tempVideoPath: String,
        result: MethodChannel.Result,
    ) {
        if (isFinished) {
            sendResultOnce(result, null)
        } else {
            android.util.Log.d("doOnThreadsEnd", "$audioThreadEnded and $videoThreadEnded")

            if (audioThreadEnded && videoThreadEnded) {
                Thread(
                    MergeTask(
                        tempAudioPath,
                        outputPath,
                        tempVideoPath,
                        this,
                        result,
                    ),
                ).start()
            }
        }
    }

    /**
     * While volumeControlEnabled is true, the volume keys change the music stream directly and are
     * consumed; all other keys, and the volume keys while it is false, get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (volumeControlEnabled) {
                    val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                    // A flag value of 0 changes the volume without showing the system volume
                    // panel.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (volumeControlEnabled) {
                    val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            else -> return super.onKeyDown(keyCode, event)

        }
    }

    /**
     * Publishes videoPath.mp4 from videoDirectory as a public video and posts SavedToGalleryReply
     * on success.
     */
    fun saveVideoToGallery(videoPath: String, result: MethodChannel.Result) {
        val videoDirectory = videoDirectory()
        val videoFile = File(videoDirectory, "$videoPath.mp4")

        val videoFilename = videoPath
        val contentResolver: ContentResolver = this.contentResolver

        val values = ContentValues()


        // From Android 10 on, the file is written through MediaStore into a pending entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collectionUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val relativeLocation = "${Environment.DIRECTORY_MOVIES}/StopMotion"

            values.apply {
                // The Images.Media names are the shared MediaColumns keys, so they also apply to
                // the video collection.
                put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation)
                put(MediaStore.Images.Media.TITLE, videoFilename)
                put(MediaStore.Images.Media.DISPLAY_NAME, videoFilename)
                put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
                // DATE_ADDED is in seconds, while DATE_TAKEN below is in milliseconds.
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            }

            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            // The pending flag keeps the entry hidden from other apps until it is cleared after
            // the copy.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)

            val uri = contentResolver.insert(collectionUri, values)

            try {
                // If insert returns null, the !! here throws. A failed copy removes the entry and
                // is answered as an error.
                contentResolver.openFileDescriptor(uri!!, "w")?.use { pfd ->
                    FileOutputStream(pfd.fileDescriptor)
                        .use { os ->
                            FileInputStream(videoFile).use { `is` ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = `is`.read(buffer)
                                    // read returns -1 at end of file, which ends the loop.
                                    if (read <= 0) break
                                    os.write(buffer, 0, read)
                                }
                            }
                        }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (uri != null) contentResolver.delete(uri, null, null)
                mainHandler.post { result.error("SAVE_FAILED", e.message, null) }
                return
            }
            // Clearing IS_PENDING makes the finished entry visible.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            contentResolver.update(uri!!, values, null, null)
            mainHandler.post(SavedToGalleryReply(result))
        } else {
            // Before Android 10, the file goes straight into the public Movies/StopMotion folder
            // on external storage.
            val folder = "${Environment.getExternalStorageDirectory().absolutePath}${File.separator}" +
                "${Environment.DIRECTORY_MOVIES}${File.separator}" +
                "StopMotion" +
                File.separator

            val file = File(folder, "$videoFilename.mp4")
            file.parentFile!!.mkdirs()

            // Overwrites any file with the same name; an exception from the copy is not caught
            // here and reaches the caller.
            videoFile.copyTo(file, true)
            // The scan makes the copied file show up in media apps.
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null, ScanCompletedLogger())
            mainHandler.post(SavedToGalleryReply(result))
        }
    }

    /**
     * The first call of a run sends value and later calls are ignored, until startEncoding clears
     * resultSent again.
     */
    fun sendResultOnce(result: MethodChannel.Result, value: Any?) {
        synchronized(lock) {
            if (!resultSent) {
                resultSent = true
                result.success(value)
            }
        }
    }

    companion object {
        /**
         * Decodes the first audio track of srcPath to a 16-bit PCM WAV file and returns true only
         * if some PCM bytes were written.
         */
        fun extractAudioToWav(srcPath: String, outWavPath: String): Boolean {

            val extractor = MediaExtractor()

            // setDataSource throws on a path it cannot open, and that is not caught here.
            extractor.setDataSource(srcPath)

            // The first track whose MIME type starts with audio/ is chosen; if there is none, the
            // extractor is released and false is returned.
            val audioIndex = (0 until extractor.trackCount).firstOrNull {
                val f = extractor.getTrackFormat(it)
                f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: run { extractor.release(); return false }

            extractor.selectTrack(audioIndex)

            val srcFormat = extractor.getTrackFormat(audioIndex)

            val mime = srcFormat.getString(MediaFormat.KEY_MIME)!!
            val codec = try {

                // A decoder that cannot be created or configured for this format also yields
                // false.
                MediaCodec.createDecoderByType(mime).also { it.configure(srcFormat, null, null, 0); it.start() }

            } catch (e: Exception) {

                extractor.release(); return false

            }

            val out = File(outWavPath)
            out.parentFile?.mkdirs()

            // Taken from the source track, then replaced if the decoder reports a new output
            // format.
            var sampleRate = srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)

            var channels = srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceIn(1, 2)


            val buf = MediaCodec.BufferInfo()

            var outputEOS = false

            var inputEOS = false

            // While false, decoded bytes are written unchanged, and the header always declares
            // 16-bit samples.
            var isFloatPcm = false

            var totalPcmBytes = 0L
            RandomAccessFile(out, "rw").use { raf ->
                raf.setLength(0)
                // Placeholder for the WAV header, written once the data size is known.
                raf.write(ByteArray(44))

                try {
                    while (!outputEOS) {
                        if (!inputEOS) {
                            // Timeouts are in microseconds, so each wait lasts at most 10 ms.
                            val inIdx = codec.dequeueInputBuffer(10_000)
                            if (inIdx >= 0) {
                                val inBuf = codec.getInputBuffer(inIdx)!!
                                val size = extractor.readSampleData(inBuf, 0)
                                if (size >= 0) {
                                    codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, extractor.sampleFlags)
                                    extractor.advance()
                                } else {
                                    // An empty buffer flagged end-of-stream tells the decoder that
                                    // no more input follows.
                                    codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputEOS = true
                                }
                            }
                        }

                        val outIdx = codec.dequeueOutputBuffer(buf, 10_000)

                        when {
                            outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val f = codec.outputFormat
                                sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceIn(1,2)
                                if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                    isFloatPcm = (f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT)
                                }
                            }
                            outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                                // Once input is done, each empty poll adds a 1 ms pause while the
                                // decoder drains; other negative codes fall through the when
                                // unhandled.
                                if (inputEOS) Thread.sleep(1)
                            }
                            outIdx >= 0 -> {
                                val out = codec.getOutputBuffer(outIdx)!!
                                // Limits the buffer to this chunk's valid bytes.
                                out.position(buf.offset); out.limit(buf.offset + buf.size)
                                val data = if (isFloatPcm) {
                                    // Convert float samples to 16-bit PCM.
                                    val fbuf = out.slice().order(ByteOrder.nativeOrder()).asFloatBuffer()
                                    // Each 4-byte float becomes one 2-byte short.
                                    val bbuf = ByteBuffer.allocate(fbuf.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN)
                                    while (fbuf.hasRemaining()) {
                                        // Each sample is clamped to the range -1 to 1, scaled and
                                        // truncated: 0.5 becomes 16383 and -1 becomes -32767.
                                        val f = (fbuf.get().coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
                                        bbuf.putShort(f)
                                    }
                                    bbuf.array()
                                } else {
                                    ByteArray(buf.size).also { out.get(it) }
                                }
                                raf.write(data)
                                totalPcmBytes += data.size
                                codec.releaseOutputBuffer(outIdx, false)
                                // The loop ends only when an output buffer carries the
                                // end-of-stream flag.
                                if ((buf.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    outputEOS = true
                                }
                            }
                        }
                    }
                } finally {
                    // Release runs even if decoding throws, and the separate runCatching blocks
                    // keep a failing stop from skipping extractor.release.
                    runCatching { codec.stop(); codec.release() }
                    runCatching { extractor.release() }
                }
                // The header is written last, so the data size and the final format are known.
                val header = buildWavHeader(totalPcmBytes.toInt(), sampleRate, channels)
                raf.seek(0); raf.write(header)
            }
            // A file that holds only the header yields false.
            return totalPcmBytes > 0L
        }


        /**
         * Builds the 44-byte little-endian header for 16-bit PCM; for 44100 Hz stereo, byteRate is
         * 176400 and blockAlign is 4, and the RIFF size is pcmBytes + 36, which is the file length
         * minus the 8-byte RIFF tag and size.
         */
        private fun buildWavHeader(pcmBytes: Int, sampleRate: Int, channels: Int): ByteArray {
            val byteRate = sampleRate * channels * 16 / 8
            val blockAlign = (channels * 16 / 8).toShort()
            val totalDataLen = pcmBytes + 36
            val bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            bb.put("RIFF".toByteArray())
            bb.putInt(totalDataLen)
            bb.put("WAVE".toByteArray())
            bb.put("fmt ".toByteArray())
            // A fmt chunk size of 16 and a format tag of 1 mark plain PCM.
            bb.putInt(16)
            bb.putShort(1.toShort())
            bb.putShort(channels.toShort())
            bb.putInt(sampleRate)
            bb.putInt(byteRate)
            bb.putShort(blockAlign)
            bb.putShort(16.toShort())
            bb.put("data".toByteArray())
            bb.putInt(pcmBytes)
            return bb.array()
        }

        /**
         * Reads only the bounds first, then decodes with the largest power-of-two sample size that
         * keeps both halved dimensions at or above the request; an unreadable file reports
         * negative bounds and keeps sample 1.
         */
        fun decodeScaledBitmap(image: ImageFrame, reqW: Int, reqH: Int): Bitmap {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(image.path, opts)

            var sample = 1
            val (h, w) = opts.outHeight to opts.outWidth
            if (h > reqH || w > reqW) {
                val half = h / 2
                val halfW = w / 2
                // For 4000x3000 requested at 1280x720, halves are 2000 and 1500: sample 2 passes
                // (1000 >= 1280 fails next), so the decode is 2000x1500.
                while (half / sample >= reqH && halfW / sample >= reqW) sample *= 2
            }
            opts.inSampleSize = sample
            opts.inJustDecodeBounds = false
            // If the image cannot be decoded, the error is logged and a 1x1 bitmap is returned
            // instead of null.
            return BitmapFactory.decodeFile(image.path, opts) ?: run {
                android.util.Log.e("SMAndroid", "Failed to decode image: ${image.path}")
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Scans every codec on the device for an encoder of codecName and returns true as soon as
         * one of them accepts any of the given width-height pairs; an encoder whose capability
         * query throws is skipped.
         */
        private fun isVideoSizeSupported(codecName: String, vararg sizes: IntArray): Boolean {
            val list = MediaCodecList(MediaCodecList.ALL_CODECS)
            for (info in list.codecInfos) {
                if (!info.isEncoder) continue
                if (info.supportedTypes.none { it.equals(codecName, ignoreCase = true) }) continue
                try {
                    val caps = info.getCapabilitiesForType(codecName)
                    val vc = caps.videoCapabilities
                    // Each IntArray is destructured as width, then height.
                    for ((w, h) in sizes) {
                        if (vc.isSizeSupported(w, h)) return true
                    }
                } catch (_: Exception) { }
            }
            return false
        }

        /**
         * For a height of 720, the sizes tried are 1280x720, 720x1280 and 720x720, first with AVC
         * encoders and then with HEVC encoders.
         */
        fun isResolutionSupported(height: Int): Boolean {
            val s16by9 = intArrayOf((height * 16) / 9, height)
            val s9by16 = intArrayOf(height, (height * 16) / 9)
            val sSquare = intArrayOf(height, height)

            return isVideoSizeSupported(MediaFormat.MIMETYPE_VIDEO_AVC, s16by9, s9by16, sSquare) ||
                isVideoSizeSupported(MediaFormat.MIMETYPE_VIDEO_HEVC, s16by9, s9by16, sSquare)
        }
    }
}
