package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that AppConfig reads from the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
