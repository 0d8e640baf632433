package com.galmelor.pointer.lib.ui.fragments;

import com.galmelor.pointer.lib.services.UtmLocationService;

/**
 * Once a second while location is on: shows the GPS state on the location item, blinking it
 * until the first fix.
 */
class FixLocationRunnable implements Runnable {
    final LocationMapFragment fragment;

    FixLocationRunnable(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final UtmLocationService service = null == fragment.host ? null : fragment.host.getLocationService();
        if (null == service || !service.isLocationEnabled() || null == fragment.locationItem) {
            return;
        }
        fragment.locationItem.setIcon(fragment.gpsIcons[fragment.gpsState]);
        if (0 != fragment.gpsState) {
            fragment.gpsState = 1 == fragment.gpsState ? 2 : 1;
        }
        fragment.handler.postDelayed(this, 1000L);
    }
}
