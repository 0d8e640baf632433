/*
 * Saves the service's pending points into its current track. When currentTrackId is -1, it first
 * takes a new track id from the project, so the first run starts a track and later runs add to it
 * until the id is reset.
 */
package com.galmelor.pointer.lib.services;

class LocationUpdateTask implements Runnable {
    final UtmLocationService service;

    LocationUpdateTask(UtmLocationService utmLocationService) {
        this.service = utmLocationService;
    }

    @Override
    public void run() {
        if(-1 == this.service.currentTrackId) {
            this.service.currentTrackId = this.service.project.newTrackId();
        }
        this.service.tracker.storePoints(this.service.project, this.service.currentTrackId, this.service.pendingPoints, false, this.service.forceUpdate);
    }
}
