/*
 * Checks that taps in the preference list are stored in the default SharedPreferences: the first
 * row turns on the zoom-control boolean, and the second row opens a choice dialog whose third
 * entry becomes the location format string "2".
 */
package com.galmelor.pointer.lib.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesActivityTest {

    @Test
    public void tapsStoreZoomControlsAndLocationFormat() {
        AppPreferencesActivity activity = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
        ListView list = activity.getListView();
        // Clicking row 0 ticks the zoom-control checkbox, and row 1 opens the location-format
        // dialog.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // The looper runs so the dialog is showing before its item is clicked.
        ShadowLooper.idleMainLooper();
        // Item index 2 is stored as the string "2", so the entry values follow the list order.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("key_show_zoom", false));
        assertEquals("2", prefs.getString("key_location_format", "0"));
    }
}
