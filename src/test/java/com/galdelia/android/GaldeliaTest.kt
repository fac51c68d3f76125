package com.galdelia.android

import android.app.Activity
import com.galdelia.android.store.GaldeliaDatasource
import com.galdelia.android.userprofile.UserProfileManager
import com.galdelia.android.utils.AppSetIdProvider
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// Instrumented so that the profile's System.currentTimeMillis follows Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.galdelia.android.userprofile"])
class GaldeliaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = GaldeliaDatasource(app)

    @After fun clear() = UserProfileManager.clearInstance()

    private fun manager() = UserProfileManager.getInstance(app, store)

    private fun UserProfileManager.dict(): Map<String, Any> {
        val f = UserProfileManager::class.java.getDeclaredField("executorService")
        f.isAccessible = true
        (f.get(this) as ExecutorService).submit {}.get()
        return profileDictionary
    }

    private fun pass(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Test fun sessionsRevenueReloadAndReset() {
        val m = manager()
        val a = Robolectric.buildActivity(Activity::class.java).setup()
        pass(5000); a.pause().stop(); m.dict()
        pass(29999); a.restart(); m.dict()
        pass(1000); a.pause().stop(); m.dict()
        assertEquals(1, m.dict()["session_count"])
        pass(30000); a.restart()
        assertEquals(2, m.dict()["session_count"])
        // 6000 ms in the foreground, plus the few ms the activity's setup lets pass
        assertTrue(m.dict()["last_session_length"] as Long in 6000L..6100L)

        m.recordIAPTransaction("gem", "usd", 1.99)
        m.recordIAPTransaction(null, "", 1.0)
        m.recordILRDRevenue("admob", 0.5)
        m.recordILRDRevenue(null, 0.25)
        val d = m.dict()
        assertEquals(2, d["iap_transaction_count"])
        assertEquals(mapOf("USD" to 1.99), d["iap_revenue_by_currency"])
        assertEquals(listOf("gem"), d["purchased_product_ids"])
        assertEquals(0.75, d["total_ilrd_revenue_usd"])
        assertEquals(mapOf("admob" to 0.5), d["ilrd_revenue_by_network"])

        UserProfileManager.clearInstance()
        val fresh = manager()
        assertEquals(d, fresh.dict())
        fresh.resetProfile()
        assertEquals(1, fresh.dict()["session_count"])
        assertEquals(0, fresh.dict()["iap_transaction_count"])
    }

    @Test fun sessionEndedInForegroundStartsAgainOnReturn() {
        val m = manager()
        val a = Robolectric.buildActivity(Activity::class.java).setup()
        m.endSession()
        a.pause().stop(); m.dict()
        pass(1000); a.restart()
        assertEquals(2, m.dict()["session_count"])
    }

    @Test fun unreadableStoredJsonStartsOver() {
        store.setUserProfileData("{\"session_count\":")
        assertEquals(1, manager().dict()["session_count"])
    }

    @Test fun appSetId() {
        val p = AppSetIdProvider(app)
        assertNotNull(p.appSetId)
        assertEquals("app", p.appSetIdScope)
        assertEquals(p.appSetId, AppSetIdProvider(app).appSetId)
        assertNull(AppSetIdProvider(null).appSetId)
        assertNull(AppSetIdProvider(null).appSetIdScope)
    }
}
