package com.google.android.gms.appset;

import android.content.Context;

/** Stand-in for Play services' App Set entry point (a service API, not rebuilt). */
public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
