package com.meldaro.kids.stopmotion

import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import unnamed.d24
import unnamed.rs5
import unnamed.s10
import unnamed.y26

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val replies = mutableListOf<Any?>()
    private val reply = object : rs5 {
        override fun success(result: Any?) { replies.add(result) }
        override fun error(code: String?, message: String?, details: Any?) { replies.add("error") }
        override fun notImplemented() { replies.add("notImplemented") }
    }
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = controller.setup().get()
    }

    private fun call(channel: String, method: String, arguments: Map<String, Any?>): Any? {
        s10.i(activity).c.e.send("com.meldaro.stopmotion$channel", method, arguments, reply)
        shadowOf(getMainLooper()).idle()
        return replies.last()
    }

    private fun factories() = (s10.i(activity).d.a[d24::class.java] as d24).g

    @Test
    fun launchRegistersChannelsAndFactoryAndDestroyRemovesIt() {
        assertTrue(factories()["native_ad_factory_id"] is y26)
        assertEquals("notImplemented", call("", "noSuchMethod", mapOf()))
        controller.destroy()
        assertEquals(null, factories()["native_ad_factory_id"])
    }

    @Test
    fun takenFactoryIdIsOnlyLogged() {
        val first = factories()["native_ad_factory_id"]
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(first, factories()["native_ad_factory_id"])
        assertTrue(ShadowLog.getLogsForTag("d24").any { it.msg.contains("already exists") })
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
    fun resolutionSupportedOnlyWithAnEncoderTakingTheSize() {
        val height = mapOf("height" to 720)
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
            .setIsEncoder(true).setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = 1; level = 0x200 })).setColorFormats(intArrayOf(21)).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(caps).build())
        assertEquals(true, call(".secondary", "isResolutionSupported", height))
        ShadowMediaCodecList.reset()
        assertEquals(false, call(".secondary", "isResolutionSupported", height))
    }

    /** Extracts a one-track file of the samples and gives the WAV's header fields and data. */
    private fun extract(mime: String, encoding: Int, samples: ByteArray): List<Any?> {
        val src = File(activity.filesDir, mime.replace('/', '.')).apply { writeBytes(samples) }
        val wav = File(activity.filesDir, "out.wav")
        val format = MediaFormat.createAudioFormat(mime, 8000, 1)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.path), format, samples)
        val ok = call(".secondary", "extractAudioToWav", mapOf("srcPath" to src.path, "outWavPath" to wav.path))
        if (ok != true) return listOf(ok)
        val bb = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        return listOf(ok, bb.getShort(22), bb.getInt(24), bb.getInt(40), bb.getShort(44), bb.getShort(46))
    }

    @Test
    fun extractAudioToWavWritesPcmWithHeader() {
        val pcm = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(1000).putShort(-2000).array()
        assertEquals(listOf(true, 1.toShort(), 8000, 4, 1000.toShort(), (-2000).toShort()),
            extract(MediaFormat.MIMETYPE_AUDIO_RAW, AudioFormat.ENCODING_PCM_16BIT, pcm))
    }

    @Test
    fun floatPcmBecomes16BitAndNoAudioTrackGivesFalse() {
        val pcm = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putFloat(1f).putFloat(-0.5f).array()
        assertEquals(listOf(true, 1.toShort(), 8000, 4, 32767.toShort(), (-16383).toShort()),
            extract(MediaFormat.MIMETYPE_AUDIO_RAW, AudioFormat.ENCODING_PCM_FLOAT, pcm))
        assertEquals(listOf(false), extract(MediaFormat.MIMETYPE_VIDEO_AVC, AudioFormat.ENCODING_PCM_16BIT, pcm))
    }
}
