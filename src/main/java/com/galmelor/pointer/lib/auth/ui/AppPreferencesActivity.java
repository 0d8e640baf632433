package com.galmelor.pointer.lib.auth.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galmelor.pointer.R;

/**
 * Settings screen: zoom controls (key_show_zoom) and the location format (key_location_format:
 * 0 UTM, 1 decimal degrees, 2 degrees, minutes, seconds), kept in the default preferences.
 */
public class AppPreferencesActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);
    }
}
