/*
 * Finishes a track. It stores the pending points it was given into the given project and track
 * through the tracker. It then resets the service's currentTrackId to -1 and notifies the
 * trackListener if one is set, passing the project id, the track id and the forceUpdate flag.
 */
package com.galmelor.pointer.lib.services;

import com.galmelor.pointer.lib.project.Project;

import java.util.ArrayDeque;

class TrackUpdateTask implements Runnable {
    final UtmLocationService.LocationTracker owner;
    final Project project;
    final int trackId;
    final ArrayDeque pendingPoints;
    final boolean forceUpdate;

    TrackUpdateTask(UtmLocationService.LocationTracker tracker, Project project, int trackId, ArrayDeque points, boolean forceUpdate) {
        owner = tracker;
        this.project = project;
        this.trackId = trackId;
        pendingPoints = points;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run() {
        owner.storePoints(project, trackId, pendingPoints, false, forceUpdate);
        // Resetting to -1 after storing makes the next LocationUpdateTask run take a new track id
        // instead of adding to this track.
        owner.service.currentTrackId = -1;
        // The listener is optional; when none is set, the track is still stored and the id still
        // reset.
        if (null != owner.service.trackListener) {
            owner.service.trackListener.onTrackStored(project.getProjectId(), trackId, forceUpdate);
        }
    }
}
