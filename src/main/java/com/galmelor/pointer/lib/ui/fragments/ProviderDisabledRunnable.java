/*
 * Marks the fragment's fix as lost, refreshes the GPS and centre items and shows a short toast. It
 * does nothing once the activity is finishing or the fragment has no host.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;
import android.widget.Toast;

import com.galmelor.pointer.R;

/**
 * A location provider was switched off: the fix is gone and the user is told.
 */
class ProviderDisabledRunnable implements Runnable {
    final LocationMapFragment fragment;
    final Activity activity;

    ProviderDisabledRunnable(LocationMapFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || null == fragment.host) {
            return;
        }
        // State 1 is the blinking state that FixLocationRunnable toggles with 2 until a fix sets
        // 0.
        fragment.gpsState = 1;
        // With no accuracy, ShowLocationClickListener ignores taps until a fix with an accuracy
        // arrives.
        fragment.locationAccuracy = null;
        fragment.updateGpsUi();
        fragment.updateCenterItem();
        Toast.makeText(activity, R.string.location_provider_disabled, Toast.LENGTH_SHORT).show();
    }
}
