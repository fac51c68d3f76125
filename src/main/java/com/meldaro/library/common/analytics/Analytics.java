/*
 * Sends one analytics event built from category, action and label through EasyTracker, printing
 * any Exception instead of passing it to the caller.
 */
package com.meldaro.library.common.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Analytics {
    public static void trackEvent(Context context, String category, String action, String label) {
        try {
            EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, null).build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
