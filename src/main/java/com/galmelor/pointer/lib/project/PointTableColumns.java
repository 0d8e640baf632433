package com.galmelor.pointer.lib.project;

/**
 * Column names of a project's tables cursor.
 */
public final class PointTableColumns {

    public static final String[] COLUMN_NAMES = {"_id", "layer_id", "table_name", "data_present", "tag", "display_name"};

    private PointTableColumns() {
    }
}
