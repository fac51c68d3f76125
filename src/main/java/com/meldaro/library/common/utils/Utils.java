package com.meldaro.library.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    /**
     * Opens the app's page in the market application; without one, opens the web page instead.
     */
    public static void goToMarket(String link, String webLink, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
        }
    }

    /**
     * Closes quietly: a null argument or a failed close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }
}
