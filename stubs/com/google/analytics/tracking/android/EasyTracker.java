package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Google Analytics v3's EasyTracker (an analytics service): hits are logged and the last kept. */
public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final int MAX_HITS = 100;
    private static EasyTracker instance;

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private int startedActivities;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void send(Map<String, String> params) {
        Log.i(TAG, "hit " + params);
        if (hits.size() == MAX_HITS) {
            hits.remove(0);
        }
        hits.add(new HashMap<String, String>(params));
    }

    /** Sends a screen view named after the activity, as the real tracker does. */
    public synchronized void activityStart(Activity activity) {
        startedActivities++;
        Map<String, String> params = new HashMap<String, String>();
        params.put("&t", "appview");
        params.put("&cd", activity.getClass().getCanonicalName());
        send(params);
    }

    public synchronized void activityStop(Activity activity) {
        startedActivities--;
        Log.i(TAG, "stop " + activity.getClass().getCanonicalName() + ", started activities: " + startedActivities);
    }

    /** The last hits sent, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }

    public synchronized int getStartedActivities() {
        return startedActivities;
    }
}
