package com.galmelor.pointer.lib.project.track;

import android.database.Cursor;

import com.galmelor.pointer.lib.project.PointTableColumns;

/**
 * One recorded track point: its UTM easting (x) and northing (y), where it was, when, and its tag
 * ("1" marks a vertex of an area's contour, other tags name waypoints; null for a plain point).
 */
public class TrackData {
    private final double x;
    private final double y;
    private final double latitude;
    private final double longitude;
    private final long time;
    private final String tag;

    public TrackData(double x, double y, double latitude, double longitude, long time, String tag) {
        this.x = x;
        this.y = y;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.tag = tag;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Moves a track-points cursor to the first point of its next segment; a point without
     * coordinates ends a segment.
     *
     * @return false when no point is left
     */
    public static boolean nextSegment(Cursor cursor) {
        while (cursor.moveToNext()) {
            if (!cursor.isNull(PointTableColumns.NORTHING_COLUMN) && !cursor.isNull(PointTableColumns.EASTING_COLUMN)) {
                return true;
            }
        }
        return false;
    }
}
