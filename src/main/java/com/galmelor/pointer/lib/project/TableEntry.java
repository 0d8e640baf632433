package com.galmelor.pointer.lib.project;

/**
 * A data table of a project; layer id -1 when no layer shows it.
 */
public class TableEntry {

    private final int id;
    private final int layerId;
    private final long tag;
    private final String tableName;
    private final String displayName;
    /**
     * 1 when the table holds data, else 0.
     */
    public int dataPresent;

    public TableEntry(int id, int layerId, long tag, String tableName, String displayName) {
        this.id = id;
        this.layerId = layerId;
        this.tag = tag;
        this.tableName = tableName;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public int getLayerId() {
        return layerId;
    }

    public long getTag() {
        return tag;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
