/*
 * Applies one UTM fix to the map fragment. It converts the fix to map coordinates relative to the
 * project's reference point and stores it in the fragment's shared location fields. It then passes
 * the fix to the drawing view, the optional centring and the status text.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;

import com.galmelor.pointer.lib.projections.utm.UtmPointInt;

/**
 * Shows a new fix: the marker with its accuracy, the map following it when asked, and the
 * location text.
 */
class LocationChangedRunnable implements Runnable {
    final LocationMapFragment fragment;
    final UtmPointInt point;
    final Activity activity;
    final Float accuracy;

    LocationChangedRunnable(LocationMapFragment fragment, UtmPointInt point, Activity activity, Float accuracy) {
        this.fragment = fragment;
        this.point = point;
        this.activity = activity;
        this.accuracy = accuracy;
    }

    @Override
    public void run() {
        // Without a project there is no reference point, and without a drawing view there is
        // nowhere to show the fix. In either case the fix is dropped and the fragment's stored
        // location keeps its old values.
        if (null == fragment.project || null == fragment.drawingView) {
            return;
        }
        final double[] center = fragment.project.getReferencePoint();
        fragment.locationPoint = point;
        // Easting 500120 with a reference easting of 500000 gives locationX 120.0. Northing is
        // offset the same way with the reference's second value.
        fragment.locationX = (float) (point.easting - center[0]);
        fragment.locationY = (float) (point.northing - center[1]);
        fragment.locationAccuracy = accuracy;
        fragment.drawingView.setLocation(fragment.locationX, fragment.locationY, accuracy);
        // centerToLocation only decides whether the map also scrolls to the fix; the marker has
        // already moved either way.
        if (fragment.centerToLocation) {
            fragment.centerOn(fragment.locationX, fragment.locationY);
        }
        if (null != fragment.statusText) {
            fragment.statusText.setText(fragment.buildLocationText(activity, point, accuracy));
        }
    }
}
