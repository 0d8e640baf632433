/*
 * Presents a TrackData position as a Point relative to an origin. The offset is computed in double
 * on each call and only then narrowed to float. For example, x 500123.5 with origin 500000 gives
 * 123.5. Subtracting before the cast keeps precision that large absolute coordinates would lose as
 * floats.
 */
package com.galmelor.pointer.lib.services;

import com.galmelor.pointer.lib.project.track.TrackData;

import base.core.geometry.Point;

class TrackOffsetPoint implements Point {
    final UtmLocationService service;
    final TrackData data;
    final double[] origin;

    TrackOffsetPoint(UtmLocationService utmLocationService, TrackData data, double[] origin) {
        this.service = utmLocationService;
        this.data = data;
        this.origin = origin;
    }

    @Override
    public float getX() {
        return (float) (data.getX() - origin[0]);
    }

    @Override
    public float getY() {
        return (float) (data.getY() - origin[1]);
    }
}
