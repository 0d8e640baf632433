package com.galmelor.pointer.lib.project;

/**
 * Column names of a project's tables cursor, and the columns of its track-points cursor.
 */
public final class PointTableColumns {

    public static final String[] COLUMN_NAMES = {"_id", "layer_id", "table_name", "data_present", "tag", "display_name"};

    /**
     * A track-points cursor's columns; a point without northing and easting ends a segment.
     */
    public static final String[] TRACK_POINT_NAMES = {"_id", "track_id", "northing", "easting", "time", "tag"};
    public static final int NORTHING_COLUMN = 2;
    public static final int EASTING_COLUMN = 3;
    public static final int TIME_COLUMN = 4;

    private PointTableColumns() {
    }
}
