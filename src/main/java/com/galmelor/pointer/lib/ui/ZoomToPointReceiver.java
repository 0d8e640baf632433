/*
 * Finds the map fragment by its "MapFragment" tag and, when a project is set and an easting extra
 * is present, turns the UTM coordinates into offsets from the project's reference point before
 * centring. If any of these is missing, nothing happens.
 */
package com.galmelor.pointer.lib.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmelor.pointer.lib.ui.fragments.LocationMapFragment;

/**
 * ZOOM_TO_POINT: centres the map on the UTM point (extras easting, northing: doubles in the
 * project's zone).
 */
class ZoomToPointReceiver extends BroadcastReceiver {
    final LocationMapActivity activity;

    ZoomToPointReceiver(LocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final LocationMapFragment map = (LocationMapFragment) activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        // Only easting is checked; a missing northing reads as 0.
        if (null == map || null == activity.project || !intent.hasExtra("com.galmelor.pointer.easting")) {
            return;
        }
        final double[] center = activity.project.getReferencePoint();
        // Example: easting 500100 against a reference easting of 500000 gives x = 100. The
        // subtraction is done in double before narrowing, because raw UTM values lose precision as
        // floats.
        map.centerOn((float) (intent.getDoubleExtra("com.galmelor.pointer.easting", 0) - center[0]),
                (float) (intent.getDoubleExtra("com.galmelor.pointer.northing", 0) - center[1]));
    }
}
