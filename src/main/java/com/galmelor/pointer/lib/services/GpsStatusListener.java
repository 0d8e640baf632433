/*
 * Tracks the GPS fix state from GpsStatus events. A first-fix event sets the tracker's hasFix. A
 * stopped event clears hasFix and drops the service's last location. Every event is logged, and
 * other event codes change nothing.
 */
package com.galmelor.pointer.lib.services;

import android.location.GpsStatus;
import android.util.Log;

class GpsStatusListener implements GpsStatus.Listener {
    final UtmLocationService.LocationTracker owner;

    GpsStatusListener(UtmLocationService.LocationTracker tracker) {
        owner = tracker;
    }

    @Override
    public void onGpsStatusChanged(int status) {
        Log.v("UtmLocationService", "status event: " + status);
        // hasFix and lastLocation are changed together inside the service lock, so code holding
        // the same lock never sees one updated without the other.
        synchronized (owner.service.lock) {
            if (GpsStatus.GPS_EVENT_FIRST_FIX == status) {
                Log.v("UtmLocationService", "fix...");
                owner.hasFix = true;
            } else if (GpsStatus.GPS_EVENT_STOPPED == status) {
                Log.v("UtmLocationService", "losing fix...");
                owner.hasFix = false;
                owner.service.lastLocation = null;
            }
        }
    }
}
