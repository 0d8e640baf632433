package com.galmelor.pointer.lib.ui.fragments;

import base.core.geometry.Point;

/**
 * A track vertex in map coordinates (metres from the project's reference point).
 */
class TrackPoint implements Point {
    final LocationMapFragment.LocationTrackTask task;
    final float x;
    final float y;

    TrackPoint(LocationMapFragment.LocationTrackTask task, float x, float y) {
        this.task = task;
        this.x = x;
        this.y = y;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }
}
