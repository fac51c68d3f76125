package com.meldaro.library.common

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.analytics.tracking.android.EasyTracker
import com.meldaro.library.common.ad.TrackableWithAdActivity
import com.meldaro.library.common.analytics.Analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    class AdActivity : TrackableWithAdActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(android.R.layout.simple_list_item_1)
        }
    }

    private val tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication())

    @Test fun trackEventSendsOneEvent() {
        val before = tracker.hits.size
        Analytics.trackEvent(RuntimeEnvironment.getApplication(), "video", "render", "30s")
        assertEquals(before + 1, tracker.hits.size)
        assertEquals(mapOf("&t" to "event", "&ec" to "video", "&ea" to "render", "&el" to "30s"), tracker.hits.last())
    }

    @Test fun adActivityShowsLayoutInRelativeLayoutAndReportsStartStop() {
        val controller = Robolectric.buildActivity(AdActivity::class.java).setup()
        val root = controller.get().findViewById<TextView>(android.R.id.text1)!!.parent
        assertTrue(root is RelativeLayout)
        assertEquals("appview", tracker.hits.last()["&t"])
        assertEquals(1, tracker.startedActivities)
        controller.pause().stop()
        assertEquals(0, tracker.startedActivities)
    }
}
