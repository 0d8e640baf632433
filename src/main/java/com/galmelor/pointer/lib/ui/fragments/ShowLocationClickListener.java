package com.galmelor.pointer.lib.ui.fragments;

import android.view.View;

/**
 * Centres the map on the last fix, if there is one.
 */
class ShowLocationClickListener implements View.OnClickListener {
    final LocationMapFragment fragment;

    ShowLocationClickListener(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (null != fragment.locationAccuracy) {
            fragment.centerOn(fragment.locationX, fragment.locationY);
        }
    }
}
