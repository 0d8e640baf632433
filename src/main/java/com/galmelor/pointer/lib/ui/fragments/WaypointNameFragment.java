/*
 * Reuses the TrackNameFragment dialog for waypoints by overriding its three hooks. It uses another
 * title, LocationMapActivity.nameFilter as the input filter, and delivery of the trimmed,
 * non-empty name to a WaypointNameListener activity.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.text.InputFilter;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.ui.LocationMapActivity;

/**
 * Asks for a waypoint name; the activity, a WaypointNameListener, takes it.
 */
public class WaypointNameFragment extends TrackNameFragment {

    public interface WaypointNameListener {
        void onWaypointNamed(String name);
    }

    @Override
    protected int getTitle() {
        return R.string.waypoint_name;
    }

    @Override
    protected InputFilter getNameFilter() {
        return LocationMapActivity.nameFilter;
    }

    @Override
    protected void onNamed(String name) {
        // Any other activity gets no call, and the name is dropped.
        if (getActivity() instanceof WaypointNameListener) {
            ((WaypointNameListener) getActivity()).onWaypointNamed(name);
        }
    }
}
