package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics v3's EasyTracker (an analytics service): hits are logged. */
public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit " + params);
    }

    /** Sends a screen view named after the activity, as the real tracker does. */
    public void activityStart(Activity activity) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("&t", "appview");
        params.put("&cd", activity.getClass().getCanonicalName());
        send(params);
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getCanonicalName());
    }
}
