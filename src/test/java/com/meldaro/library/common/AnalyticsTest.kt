/*
 * Checks what Analytics and TrackableWithAdActivity report, by reading the ShadowLog messages
 * logged under the tag "EasyTracker". One test sends a single event. The other runs a small
 * activity through setup, pause and stop and expects a screen-view hit followed by a stop entry,
 * both under the activity's canonical class name.
 */
package com.meldaro.library.common

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.meldaro.library.common.ad.TrackableWithAdActivity
import com.meldaro.library.common.analytics.Analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * A minimal subclass whose content is the platform's single text-view layout.
     */
    class AdActivity : TrackableWithAdActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(android.R.layout.simple_list_item_1)
        }
    }

    private fun logs() = ShadowLog.getLogsForTag("EasyTracker").map { it.msg }

    @Test fun trackEventSendsOneEvent() {
        Analytics.trackEvent(RuntimeEnvironment.getApplication(), "video", "render", "30s")
        // The expected hit is built with HashMap's toString, so its key order matches the logged
        // map.
        assertEquals(listOf("hit " + HashMap(mapOf("&t" to "event", "&ec" to "video", "&ea" to "render", "&el" to "30s"))), logs())
    }

    @Test fun adActivityShowsLayoutInRelativeLayoutAndReportsStartStop() {
        val controller = Robolectric.buildActivity(AdActivity::class.java).setup()
        val root = controller.get().findViewById<TextView>(android.R.id.text1)!!.parent
        // The base activity places the content inside a RelativeLayout.
        assertTrue(root is RelativeLayout)
        controller.pause().stop()
        val name = AdActivity::class.java.canonicalName
        assertEquals(listOf("hit {&cd=$name, &t=appview}", "stop $name"), logs())
    }
}
