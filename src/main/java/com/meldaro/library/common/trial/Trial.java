/*
 * Tracks a trial period from a start timestamp kept both in the default SharedPreferences and in a
 * file on external storage. isOver reads the two copies and records the current time in both when
 * neither exists; otherwise it restores whichever copy is missing. It then compares the elapsed
 * time from getPassedTime against two thresholds. Past 14 days a warning offers buying or
 * continuing; past 90 days a non-cancelable dialog offers buying, which opens the market listing,
 * or exiting, which finishes the activity.
 */
package com.meldaro.library.common.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.meldaro.library.common.R;
import com.meldaro.library.common.markets.Market;
import com.meldaro.library.common.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Trial {

    private static final long WARNING_DAYS = 14;
    private static final long TRIAL_DAYS = 90;

    private static final long WARNING_MIN = 1;
    private static final long TRIAL_MIN = 5;

    private static final String TAG_TRIAL_STARTED = "trial_started";
    /**
     * One shared default-locale date-time format both writes and parses the stored start, so the
     * stored text must round-trip through it.
     */
    private static final DateFormat format = SimpleDateFormat.getDateTimeInstance();

    public static boolean isOver(final Activity activity, String appPackage, final Market market, final String fullPackage) {
        // Resolves to a data folder under the external storage root, with the package name plus
        // .dat as the file name.
        File trialInfo = new File(Environment.getExternalStorageDirectory() + File.separator + "data", activity.getPackageName() + ".dat");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        String fromPref = sharedPreferences.getString(TAG_TRIAL_STARTED, null);
        String fromFile = readDateFromFile(trialInfo);


        String trialStarted = null;
        // TextUtils.isEmpty treats null and an empty string alike, so a missing file, an empty
        // file and an absent preference all count as no date.
        if (TextUtils.isEmpty(fromPref) && TextUtils.isEmpty(fromFile)) {
            // new install
            trialStarted = getCurrentDate();
            writeDateToPreference(sharedPreferences, trialStarted);
            writeDateToFile(trialInfo, trialStarted);
        } else {

        if (TextUtils.isEmpty(fromPref)) {
            // first run with that application
            trialStarted = fromFile;
            writeDateToPreference(sharedPreferences, trialStarted);
        } else if (TextUtils.isEmpty(fromFile)) {
            trialStarted = fromPref;
            writeDateToFile(trialInfo, trialStarted);
        } else {
            // With both copies present the preference wins: a file holding a different date is
            // overwritten with the preference's value.
            trialStarted = fromPref;

            if (!fromFile.equals(fromPref)) {
                writeDateToFile(trialInfo, trialStarted);
            }
        }

            // Only reached when a start date already existed.
            long passedTime = getPassedTime(trialStarted);

            // The day counts are long, so the products stay in long arithmetic: 90 days is
            // 7,776,000,000 ms and 14 days is 1,209,600,000 ms. A start 20 days back, about
            // 1,728,000,000 ms, reaches only the warning branch.
            if (passedTime >= TRIAL_DAYS*24*60*60*1000) {
                final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.trial_dialog_header)
                        .setMessage(R.string.trial_dialog_expired)
                        .setPositiveButton(R.string.trial_dialog_buy_now_button, null)
                        .setNegativeButton(R.string.trial_dialog_exit_button, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .setCancelable(false)
                        .create();
                // show() must come first, because the dialog's buttons exist only once it is shown
                // and getButton returns null before that.
                dialog.show();
                // A listener set directly on the button replaces the dialog's own click handling,
                // so Buy now opens the market without closing the dialog; with
                // setCancelable(false), Exit is the only way to close it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.goToMarket(market.linkPrefix + fullPackage, market.webLinkPrefix + fullPackage, activity);
                    }
                });
            } else if (passedTime >= WARNING_DAYS*24*60*60*1000) {
                final AlertDialog dialog;
                Date date = null;
                try {
                    // A parse failure leaves date null, which selects the generic about-to-expire
                    // message instead of one naming the start date.
                    date = format.parse(trialStarted);
                } catch (ParseException e) {}
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.trial_dialog_header)
                        .setMessage(date == null ? activity.getString(R.string.trial_dialog_about_to_expire) : String.format(activity.getString(R.string.trial_dialog_will_expire), SimpleDateFormat.getDateInstance().format(date)))
                        .setPositiveButton(R.string.trial_dialog_buy_now_button, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.goToMarket(market.linkPrefix + fullPackage, market.webLinkPrefix + fullPackage, activity);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.trial_dialog_continue_button, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.show();
            }
        }

        // Expiry is signalled only through the dialogs; the method always returns false.
        return false;
    }

    private static void writeDateToPreference(SharedPreferences sharedPreferences, String date) {
        sharedPreferences.edit().putString(TAG_TRIAL_STARTED, date).commit();
    }

    private static long getPassedTime(String trialStarted) {
        long passedTime = 0;
        try {
            Date d = format.parse(trialStarted);
            // An unparsable string leaves 0, which is below both thresholds, so no dialog appears.
            passedTime = Calendar.getInstance().getTimeInMillis() - d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return passedTime;
    }

    private static void writeDateToFile(File f, String date) {
        // A failed write is silently ignored and leaves the file copy missing, so a later isOver
        // call writes it again from the preference.
        f.getParentFile().mkdirs();

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(date);
        } catch (IOException ex) {

        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {

                }
            }
        }
    }

    private static String readDateFromFile(File f) {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(f));
            // Only the first line is read; a missing file raises FileNotFoundException, an
            // IOException, so null is returned.
            return br.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    private static String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        return format.format(c.getTime());
    }
}
