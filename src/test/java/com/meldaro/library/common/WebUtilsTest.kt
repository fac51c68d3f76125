/*
 * Tests WebUtils and Utils.goToMarket against Robolectric's shadows and a local HTTP server: promo
 * links chosen by locale, URL checks, image loading, online state from the active network, and
 * falling back from a market link to its web page.
 */
package com.meldaro.library.common

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import com.meldaro.library.common.markets.Market
import com.meldaro.library.common.utils.Utils
import com.meldaro.library.common.utils.WebUtils
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WebUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun ourAppsLinkFollowsLanguage() {
        // A "ru" locale keeps "ru" in the link, while "de" falls back to "en".
        RuntimeEnvironment.setQualifiers("ru")
        assertEquals("http://promo.example/amazon/ru/a.png", WebUtils.getOurAppsLink(app, Market.AMAZON, "a.png"))
        RuntimeEnvironment.setQualifiers("de")
        assertEquals("http://promo.example/amazon/en/a.png", WebUtils.getOurAppsLink(app, Market.AMAZON, "a.png"))
    }

    @Test fun urlChecksAndImageAgainstLocalServer() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 asks for a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // On the JVM, URL.getContent() turns image/* into an AWT image source (Android gives the
        // stream), so the PNG is served as octet-stream.
        server.createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/img.png" -> ex.responseHeaders.add("Content-Type", "application/octet-stream")
                "/moved" -> ex.responseHeaders.add("Location", "/img.png")
            }
            // Only two paths are known: "/moved" answers 302 pointing at "/img.png", and every
            // other path gets 404.
            val code = mapOf("/img.png" to 200, "/moved" to 302)[ex.requestURI.path] ?: 404
            val body = if (ex.requestMethod == "GET") png else ByteArray(0)
            // Non-GET requests get an empty body, and -1 tells the server that no body follows.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertTrue(WebUtils.checkURLexistence("$base/img.png"))
            assertFalse(WebUtils.checkURLexistence("$base/none"))
            // Only a 200 answer counts as existing, so the redirect is reported as missing.
            assertFalse(WebUtils.checkURLexistence("$base/moved"))
            // Loading follows the redirect and decodes the 3-pixel-wide PNG.
            assertEquals(3, (WebUtils.loadImageFromWeb("$base/moved") as BitmapDrawable).bitmap.width)
        } finally {
            server.stop(0)
        }
    }

    @Test fun isOnlineFollowsNetworkState() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // An active Wi-Fi network counts as online even while its state is CONNECTING. A null
        // active network counts as offline.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING))
        assertTrue(WebUtils.isOnline(app))
        cm.setActiveNetworkInfo(null)
        assertFalse(WebUtils.isOnline(app))
    }

    @Test fun marketLinkFallsBackToWebPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = Market.AMAZON.webLinkPrefix + "com.full"
        // With activity checking on, starting an intent that no activity resolves fails. The
        // market link has no handler, so the web link, which resolves to the registered browser,
        // is the one started.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        Utils.goToMarket(Market.AMAZON.linkPrefix + "com.full", web, activity)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }
}
