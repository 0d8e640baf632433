package com.galmelor.pointer.lib.ui.fragments;

import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Asks for the name of a waypoint at the current fix; the activity (a WaypointNameListener) takes
 * the name.
 */
class PlaceMarkerClickListener implements View.OnClickListener {
    final LocationMapFragment fragment;

    PlaceMarkerClickListener(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final FragmentManager fm = fragment.getFragmentManager();
        if (null != fm && null != fragment.locationPoint) {
            new WaypointNameFragment().show(fm, "WaypointNameFragment");
        }
    }
}
