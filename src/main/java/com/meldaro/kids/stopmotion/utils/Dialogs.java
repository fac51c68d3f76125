/*
 * Builds AlertDialogs with fixed English texts from the given Context. Each method shows its
 * dialog at once and returns. Only the limit dialog runs caller code, through onBuy on its
 * positive button.
 */
package com.meldaro.kids.stopmotion.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialogs.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * The OK button has a null listener, so pressing it only closes the dialog.
     */
    public static void showVideoCreatedDialog(Context context, String videoPath) {
        new AlertDialog.Builder(context)
                .setTitle("Video created")
                .setMessage("Your video is saved to " + videoPath)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A null title shows the message alone. */
    public static void showInfoDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Buy runs onBuy; cancel only closes the dialog. */
    public static void show30SecLimitDialog(Context context, final Runnable onBuy) {
        new AlertDialog.Builder(context)
                .setTitle("Free version")
                .setMessage("The free version makes videos of up to 30 seconds. "
                        + "Buy the full version to make longer videos.")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null onBuy is not noticed when the dialog is built; it fails only when
                        // Buy is pressed.
                        onBuy.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
