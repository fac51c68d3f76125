/*
 * Sends error messages to Android's log under one shared tag.
 */
package com.meldaro.kids.stopmotion.utils;

import android.util.Log;

/** The app's log. */
public final class L {
    private static final String TAG = "StopMotion";

    private L() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
