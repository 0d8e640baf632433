package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;

/**
 * A GPS fix was gained (state 0, steady icon) or lost (state 1, blinking until the next fix).
 */
class GpsReadyRunnable implements Runnable {
    final LocationMapFragment fragment;
    final boolean ready;
    final Activity activity;

    GpsReadyRunnable(LocationMapFragment fragment, boolean ready, Activity activity) {
        this.fragment = fragment;
        this.ready = ready;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || null == fragment.host) {
            return;
        }
        fragment.gpsState = ready ? 0 : 1;
        fragment.updateGpsUi();
        fragment.updateCenterItem();
    }
}
