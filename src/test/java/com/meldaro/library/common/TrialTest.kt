/*
 * Tests Trial.isOver, which keeps the trial start date in two copies: the "trial_started"
 * preference and a file named after the package under external storage. Each test plants dates in
 * the default date-time format, calls isOver, which returns false in every case here, and drains
 * the main looper. It then inspects the latest dialog. A new activity and preference set are made
 * per test, because JUnit makes a new test instance for each test method.
 */
package com.meldaro.library.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Environment
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import com.meldaro.library.common.markets.Market
import com.meldaro.library.common.trial.Trial
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TrialTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    private val file = File(Environment.getExternalStorageDirectory(), "data/${activity.packageName}.dat")

    /**
     * Days are turned into milliseconds at 86400000 ms per day and formatted like the stored
     * dates.
     */
    private fun daysAgo(days: Long) =
        DateFormat.getDateTimeInstance().format(Date(System.currentTimeMillis() - days * 86400000L))

    private fun isOver(): AlertDialog? {
        assertFalse(Trial.isOver(activity, "app", Market.GOOGLE_PLAY, "com.full"))
        shadowOf(getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun firstRunStoresDateInBothCopies() {
        // On a first run there is no dialog, and both copies hold the same date.
        assertNull(isOver())
        assertEquals(prefs.getString("trial_started", null), file.readText())
    }

    @Test fun fileCopyAloneWarnsAfter14Days() {
        file.parentFile!!.mkdirs()
        // Only the file copy exists, dated 20 days ago. A warning that includes "started on"
        // appears, and the preference is restored from the file.
        file.writeText(daysAgo(20))
        val dialog = isOver()!!
        assertTrue(shadowOf(dialog).message.toString().contains("started on"))
        assertEquals(file.readText(), prefs.getString("trial_started", null))
    }

    @Test fun expiredAfter90DaysPreferenceWinsBuyOpensMarketExitFinishes() {
        val started = daysAgo(100)
        // The preference says 100 days ago and the file says today. The preference wins and
        // overwrites the file.
        prefs.edit().putString("trial_started", started).commit()
        file.parentFile!!.mkdirs()
        file.writeText(daysAgo(0))
        val dialog = isOver()!!
        assertEquals(activity.getString(R.string.trial_dialog_expired), shadowOf(dialog).message)
        assertEquals(started, file.readText())
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Buy opens the market link for the full package and leaves the dialog open; exit then
        // finishes the activity.
        assertEquals("market://details?id=com.full", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
