package com.meldaro.kids.stopmotion

import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.KeyEvent
import host.MediaHost
import host.MediaStoreHost
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import unnamed.EngineCache
import unnamed.NativeAdViewFactory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val replies = mutableListOf<Any?>()
    private val toDart = mutableListOf<Any?>()
    private val reply = object : MethodChannel.Result {
        override fun success(result: Any?) { replies.add(result) }
        override fun error(code: String?, message: String?, details: Any?) { replies.add("error") }
        override fun notImplemented() { replies.add("notImplemented") }
    }
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var videos: File

    @Before
    fun launch() {
        MediaHost.install()
        activity = controller.setup().get()
        EngineCache.get(activity).dartExecutor.binaryMessenger.dart = FlutterEngine.DartSide { _, m, a -> toDart.add("$m $a") }
        videos = File(activity.getExternalFilesDir(null), "stopmotion/videos")
    }

    private fun call(channel: String, method: String, arguments: Map<String, Any?>): Any? {
        EngineCache.get(activity).dartExecutor.binaryMessenger.send("com.meldaro.stopmotion$channel", method, arguments, reply)
        shadowOf(getMainLooper()).idle()
        return replies.lastOrNull()
    }

    private fun factories() = (EngineCache.get(activity).plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin).nativeAdFactories

    /** Sends startEncoding at 320x180, waits for the reply and half a second more; gives all replies. */
    private fun encode(images: List<String>, sounds: List<List<Any>>, frameRate: Double): List<Any?> {
        replies.clear()
        call("", "startEncoding", mapOf("imagePaths" to images, "outputPath" to "out", "frameRate" to frameRate,
            "soundIntervals" to sounds.map { mapOf("path" to it[0], "start" to it[1], "end" to it[2]) },
            "quality" to 50, "videoWidth" to 320, "videoHeight" to 180))
        var quiet = 0
        for (i in 0 until 1500) {
            if (replies.isNotEmpty() && ++quiet > 25) break
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        }
        return replies.toList()
    }

    private fun frames(count: Int) = (1..count).map { i ->
        File(activity.filesDir, "f$i.png").apply {
            outputStream().use { Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
    }

    private fun wav(seconds: Double, sampleRate: Int = 8000, channels: Int = 1) =
        File(activity.filesDir, "s$sampleRate.wav").path.also { MediaHost.writeWav(it, sampleRate, channels, seconds) }

    /** Mime, sample count and bytes of each track of a file; for 16-bit sound its seconds, rate and channels. */
    private fun tracks(path: String) = (0 until MediaExtractor().apply { setDataSource(path) }.trackCount).map { t ->
        MediaExtractor().run {
            setDataSource(path)
            selectTrack(t)
            val buffer = ByteBuffer.allocate(1 shl 20)
            var samples = 0
            var bytes = 0
            while (readSampleData(buffer, 0).also { bytes += it.coerceAtLeast(0) } >= 0) { samples++; advance() }
            val format = getTrackFormat(t)
            val mime = format.getString("mime")!!
            if (!mime.startsWith("audio")) return@run "$mime $samples $bytes"
            val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            "$mime ${bytes / (rate * channels * 2.0)} s $rate Hz $channels ch"
        }
    }

    @Test
    fun launchRegistersChannelsAndFactoryAndDestroyRemovesIt() {
        assertTrue(factories()["native_ad_factory_id"] is NativeAdViewFactory)
        assertEquals("notImplemented", call("", "noSuchMethod", mapOf()))
        controller.destroy()
        assertEquals(null, factories()["native_ad_factory_id"])
    }

    @Test
    fun takenFactoryIdIsOnlyLogged() {
        val first = factories()["native_ad_factory_id"]
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(first, factories()["native_ad_factory_id"])
        assertTrue(ShadowLog.getLogsForTag("GoogleMobileAdsPlugin").any { it.msg.contains("already exists") })
    }

    @Test
    fun volumeKeysChangeMusicOnlyWhileEnabled() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val key = { code: Int -> activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)) }
        call(".volume_hud", "setVolumeControlEnabled", mapOf("enabled" to true))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
        call(".volume_hud", "setVolumeControlEnabled", mapOf("enabled" to false))
        assertTrue(!key(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun startEncodingJoinsClipsAtTheFirstClipsFormatAndRepeats() {
        // 3 images at 2.0: 1.5 s of 30 fps; 1 s of 8000 Hz mono and 1 s of 16000 Hz stereo make
        // round(1.5) = 2 s of 8000 Hz mono.
        val sounds = listOf(listOf(wav(2.0), 0, 1000), listOf(wav(2.0, 16000, 2), 500, 1500))
        val path = File(videos, "out.mp4").path
        assertEquals(listOf(path), encode(frames(3), sounds, 2.0))
        assertTrue(toDart.contains("onProgress 100"))
        assertEquals(listOf("out.mp4"), videos.list()!!.toList())
        assertEquals(listOf(path), encode(frames(3), sounds, 2.0))
        assertEquals(listOf("video/avc 45 ${45 * 320 * 180 * 3 / 2}", "audio/mp4a-latm 2.0 s 8000 Hz 1 ch"), tracks(path))
    }

    @Test
    fun exactlyOneReplyWhenThreadsEndTogetherOrOneFails() {
        val missingFrame = File(activity.filesDir, "none.png").path
        assertEquals(listOf(null), encode(frames(1), listOf(listOf(missingFrame, 0, 1000)), 2.0))
        assertEquals(listOf(File(videos, "out.mp4").path), encode(listOf(missingFrame), listOf(), 2.0))
        assertEquals(listOf("video/avc 15 ${15 * 320 * 180 * 3 / 2}"), tracks(File(videos, "out.mp4").path))
    }

    @Test
    fun saveVideoToGalleryCopiesIntoMoviesOnce() {
        val store = Robolectric.setupContentProvider(MediaStoreHost::class.java, "media")
        videos.mkdirs()
        File(videos, "clip.mp4").writeBytes(byteArrayOf(1, 2, 3))
        call("", "saveVideoToGallery", mapOf("videoPath" to "clip"))
        assertEquals(listOf(null), replies)
        assertArrayEquals(byteArrayOf(1, 2, 3), store.file.readBytes())
        assertEquals("Movies/StopMotion", store.values[0].getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, store.values[1].getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun resolutionSupportedOnlyWithAnEncoderTakingTheSize() {
        assertEquals(true, call(".secondary", "isResolutionSupported", mapOf("height" to 720)))
        ShadowMediaCodecList.reset()
        assertEquals(false, call(".secondary", "isResolutionSupported", mapOf("height" to 720)))
    }

    private fun extract(src: String): Any? {
        val out = File(activity.filesDir, "out.wav").apply { delete() }.path
        return call(".secondary", "extractAudioToWav", mapOf("srcPath" to src, "outWavPath" to out))
    }

    @Test
    fun extractAudioToWavWritesPcmWithHeader() {
        val src = wav(0.5)
        assertEquals(true, extract(src))
        assertArrayEquals(File(src).readBytes(), File(activity.filesDir, "out.wav").readBytes())
    }

    @Test
    fun floatPcmBecomes16BitAndNoAudioTrackGivesFalse() {
        val src = File(activity.filesDir, "f.wav")
        src.writeBytes(ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(44)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(3).putShort(1).putInt(8000).putInt(32000)
            .putShort(4).putShort(32).put("data".toByteArray()).putInt(8).putFloat(1f).putFloat(-0.5f).array())
        assertEquals(true, extract(src.path))
        val out = ByteBuffer.wrap(File(activity.filesDir, "out.wav").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(listOf(1, 8000, 4, 32767, -16383),
            listOf(out.getShort(22).toInt(), out.getInt(24), out.getInt(40), out.getShort(44).toInt(), out.getShort(46).toInt()))
        encode(frames(1), listOf(), 2.0)
        assertEquals(false, extract(File(videos, "out.mp4").path))
    }
}
