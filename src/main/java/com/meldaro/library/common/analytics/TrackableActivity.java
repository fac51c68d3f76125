package com.meldaro.library.common.analytics;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Reports each start and stop of the activity to EasyTracker.
 */
public class TrackableActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
