package com.galmelor.pointer.lib.services;

import com.galmelor.pointer.lib.project.Project;

import java.util.ArrayDeque;

class TrackUpdateTask implements Runnable {
    final UtmLocationService.LocationTracker owner;
    final Project project;
    final int trackId;
    final ArrayDeque pendingTracks;
    final boolean forceUpdate;

    TrackUpdateTask(UtmLocationService.LocationTracker c, Project project, int i, ArrayDeque arrayDeque, boolean b) {
        owner = c;
        this.project = project;
        trackId = i;
        pendingTracks = arrayDeque;
        forceUpdate = b;
    }

    @Override
    public void run() {
        owner.storePoints(project, trackId, pendingTracks, false, forceUpdate);
        owner.service.currentTrackId = -1;
        if (null != owner.service.trackListener) {
            owner.service.trackListener.onTrackStored(project.getProjectId(), trackId, forceUpdate);
        }
    }
}
