package com.meldaro.kids.stopmotion.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.meldaro.kids.stopmotion.R;

/**
 * The settings screen: whether frames fit into the video or fill it (key_fitfill_list, "0" fit,
 * "1" fill), kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
