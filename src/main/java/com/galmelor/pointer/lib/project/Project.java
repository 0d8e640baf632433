package com.galmelor.pointer.lib.project;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmelor.pointer.lib.filter.LayerFilter;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.layer.TrackLayer;
import com.galmelor.pointer.lib.project.track.TrackData;

import database.Database;
import gis.core.data.label.LabelState;
import gis.engine.data.DataSource;
import spatial.store.Query.Condition;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.List;

/**
 * A project: its layers, data tables and settings. As a {@link Database} it is indexed by layer id.
 */
public abstract class Project implements Database, Closeable {

    private static Project current;
    private static boolean initialized;

    /**
     * The map screen marks the project layer ready; until then no project counts as current.
     */
    public static void setInitialized(boolean value) {
        initialized = value;
    }

    public static Project getCurrent() {
        return initialized ? current : null;
    }

    public static void setCurrent(Project project) {
        current = project;
    }

    @Override
    public void close() {
        final SQLiteDatabase db = getDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * The project's position in its store, or -1 when the store does not hold it.
     */
    public int getProjectId() {
        final ProjectStore store = ProjectManager.getInstance().getStore(getContext());
        for (int position = 0; position <= store.getCount(); position++) {
            if (store.getProject(position) == this) {
                return position;
            }
        }
        return -1;
    }

    // Tracks: kept in the project's own database; the map settings of its location screen in
    // its own preferences file.

    private static final String TRACKS = "tracks";
    private static final String TRACK_POINTS = "track_points";

    private SharedPreferences getLocationSettings() {
        return getContext().getSharedPreferences(getName() + "_location", Context.MODE_PRIVATE);
    }

    public boolean isShowTrack() {
        return getLocationSettings().getBoolean("show_track", false);
    }

    public void setShowTrack(boolean show) {
        getLocationSettings().edit().putBoolean("show_track", show).apply();
    }

    /**
     * The track shown on the map, or -1 for none.
     */
    public int getActiveTrackId() {
        return getLocationSettings().getInt("active_track", -1);
    }

    public void setActiveTrack(int trackId) {
        getLocationSettings().edit().putInt("active_track", trackId).apply();
    }

    /**
     * The polygon left off the map while it is being edited, or -1 for none.
     */
    public int getHiddenPolygonId() {
        return getLocationSettings().getInt("hidden_polygon", -1);
    }

    public TrackLayer getLabelLayer() {
        return getTrackLayer("label");
    }

    public TrackLayer getLineLayer() {
        return getTrackLayer("line");
    }

    public TrackLayer getFillLayer() {
        return getTrackLayer("fill");
    }

    /**
     * The active track's layer of the track cache (<path>/_track), or null while there is none.
     */
    private TrackLayer getTrackLayer(String featureName) {
        try {
            return new TrackLayer(this, featureName, getActiveTrackId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the project's database for writing, its track tables created.
     */
    public void open() {
        prepare();
    }

    /**
     * Creates the track tables where they are missing.
     */
    public void prepare() {
        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TRACK_POINTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER,"
                + " northing INTEGER, easting INTEGER, time INTEGER, tag TEXT)");
    }

    /**
     * A new, empty track.
     *
     * @return its id
     */
    public int newTrackId() {
        prepare();
        final ContentValues values = new ContentValues();
        values.put("created", System.currentTimeMillis());
        return (int) getWritableDatabase().insertOrThrow(TRACKS, null, values);
    }

    /**
     * The track's points in the order they were taken, columns as PointTableColumns.TRACK_POINT_NAMES.
     */
    public Cursor getTrackPoints(int trackId) {
        return getDatabase().query(TRACK_POINTS, PointTableColumns.TRACK_POINT_NAMES, "track_id = ?",
                new String[] { String.valueOf(trackId) }, null, null, "_id");
    }

    /**
     * The active track's points.
     */
    public Cursor getActiveTrackPoints() {
        return getTrackPoints(getActiveTrackId());
    }

    /**
     * Closes the database, so that its file is complete for an upload.
     */
    public void prepareUpload() {
        close();
    }

    /**
     * The id of the data table that shows the layer, -1 when none does.
     */
    public int getTableId(int layerId) {
        final Cursor tables = getTablesCursor();
        try {
            while (tables.moveToNext()) {
                if (tables.getInt(1) == layerId) {
                    return tables.getInt(0);
                }
            }
            return -1;
        } finally {
            tables.close();
        }
    }

    /**
     * The data table with this id from the tables cursor, null when there is none.
     */
    public TableEntry getTable(int tableId) {
        final Cursor tables = getTablesCursor();
        try {
            while (tables.moveToNext()) {
                if (tables.getInt(0) == tableId) {
                    final TableEntry entry = new TableEntry(tableId, tables.getInt(1), tables.getLong(4),
                            tables.getString(2), tables.getString(5));
                    entry.dataPresent = tables.getInt(3);
                    return entry;
                }
            }
            return null;
        } finally {
            tables.close();
        }
    }

    // Database, indexed by layer id where an index is taken.

    @Override
    public DataSource getData() {
        return null;
    }

    @Override
    public int getCount() {
        final Cursor tables = getTablesCursor();
        try {
            return tables.getCount();
        } finally {
            tables.close();
        }
    }

    /**
     * The layer's feature count, -1 when it has no data.
     */
    @Override
    public int getFeatureCount(int layerId) {
        final BaseLayer layer = getLayer(layerId);
        if (layer == null) {
            return -1;
        }
        try {
            return layer.getFeatureCount();
        } finally {
            layer.close();
        }
    }

    @Override
    public int getColumnType(int layerId) {
        final LayerSettings settings = getLayerSettings(layerId);
        return settings == null ? -1 : settings.getGeometryType().ordinal();
    }

    /**
     * 1 when the layer is visible, else 0.
     */
    @Override
    public int getFlags(int layerId) {
        final LayerSettings settings = getLayerSettings(layerId);
        return settings != null && settings.isVisible() ? 1 : 0;
    }

    @Override
    public String getLabel() {
        return getTitle();
    }

    @Override
    public LabelState getTableStateAt(int position) {
        return getTableState(getTableIdAt(position));
    }

    public void setLabelState(int layerId, LabelState state) {
        onTableChanged(layerId);
    }

    public abstract void setShowLabels(int layerId, boolean showLabels);

    public abstract void swapLayers(int position1, int position2);

    public abstract int getTableLayerId(int tableId);

    protected abstract Context getContext();

    public abstract SQLiteDatabase getDatabase();

    public abstract int[] getActiveQueryIds();

    public abstract float[] getMapState();

    public abstract Cursor getLayerCursor(int layerId);

    public abstract BaseLayer getLayer(int layerId);

    public abstract String getLayerTitle(int layerId);

    public abstract SQLiteDatabase getWritableDatabase();

    public abstract Condition[] getVisibleConditions();

    public abstract LayerFilter[] getFilters();

    public abstract Cursor getTablesCursor();

    public abstract List<BaseLayer> getVisibleLayers();

    public abstract long getTag(String tableName);

    protected abstract SharedPreferences.Editor getEditor();

    public abstract LayerSettings getLayerSettings(int layerId);

    public abstract Cursor getStyleCursor(int layerId);

    public abstract void setActive(boolean state);

    public abstract void removeTable(int tableId);

    public abstract void saveMapState(float[] matrix);

    public abstract void setLayerColor(int layerId, int color);

    public abstract int getLayerColor(int layerId);

    public abstract Cursor getTableCursor(int tableId);

    public abstract String getZoneCode();

    public abstract LabelState getTableState(int tableId);

    public abstract long[] getRecordIds(int tableId);

    public abstract int getPendingCount();

    public abstract int getFormat();

    public abstract int getSelectedLayer();

    public abstract boolean isEditable();

    public abstract int getActiveTable();

    public abstract Cursor getRecordCursor(int tableId);

    protected abstract void onTableChanged(int tableId);

    public abstract int getTableIdAt(int position);

    public abstract int getTableId(String tableName);

    public abstract boolean exportTable(int outTable, String tableName);

    public abstract int importTrack(int trackId, ArrayDeque<TrackData> track, boolean selectArea, boolean force);

    public abstract void setStyleVisible(int layerId, int style, boolean visible);
}
