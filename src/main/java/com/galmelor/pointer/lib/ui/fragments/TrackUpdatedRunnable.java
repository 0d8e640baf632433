/*
 * When run, starts a new LocationTrackTask on the map fragment unless the activity is already
 * finishing.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;

class TrackUpdatedRunnable implements Runnable {
    final LocationMapFragment fragment;
    final Activity activity;

    TrackUpdatedRunnable(LocationMapFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            new LocationMapFragment.LocationTrackTask(fragment).execute();
        }
    }
}
