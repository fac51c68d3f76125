package com.meldaro.library.common.utils;

import android.util.Log;

/**
 * Checks of what the code expects. A failed check is reported in the log and the caller goes on.
 */
public final class Preconditions {
    private static final String TAG = "Preconditions";

    private Preconditions() {
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            Log.e(TAG, message);
        }
    }
}
