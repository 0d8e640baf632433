/*
 * On every broadcast it receives, updates the map fragment's track menu items and starts a new
 * LocationTrackTask. Each broadcast starts a task of its own.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * TRACK_CHANGED: the track items and the track overlay are refreshed.
 */
class TrackChangedReceiver extends BroadcastReceiver {
    final LocationMapFragment fragment;

    TrackChangedReceiver(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.updateTrackMenuItems();
        new LocationMapFragment.LocationTrackTask(fragment).execute();
    }
}
