/*
 * Presents a fixed demo project to the rest of the app. The constructor builds nine map layers and
 * twelve tables. Visibility, colors, label states, layer order, map view and query selection are
 * kept in a SharedPreferences file named by the caller. Lookups by id go through layersById, while
 * layers holds the drawing order, which is restored from the "order" preference and rewritten by
 * saveOrder after each swap. createLayer turns settings into drawable layers on demand, RowCursor
 * exposes the tables from memory, and getDatabase opens the data file once and caches it. Writing,
 * importing and exporting tables are not supported.
 */
package com.galmelor.pointer.demo.data;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import gis.core.util.tag.TagFactory;
import gis.core.data.label.LabelState;
import gis.core.data.store.geometry.Filter.GeometryType;
import gis.core.project.ProjectKind;
import com.galmelor.pointer.lib.filter.LayerFilter;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.layer.LineLayer;
import com.galmelor.pointer.lib.layer.PointLayer;
import com.galmelor.pointer.lib.layer.PolygonLayer;
import com.galmelor.pointer.lib.layer.StyleCursor;
import com.galmelor.pointer.lib.project.Extent;
import com.galmelor.pointer.lib.project.PointTableColumns;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectDatabaseHelper;
import com.galmelor.pointer.lib.project.TableEntry;
import com.galmelor.pointer.lib.project.track.TrackData;
import com.galmelor.pointer.lib.util.ByteArrays;
import database.Database;
import spatial.store.Query.Condition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DemoProject extends Project {

    /**
     * Indexed by table id minus one, so position 0 is table 1; the order must match the ids given
     * to tableEntries in the constructor.
     */
    private static final String[] tableNames = {
            "history"
            , "CADASTER_c_data"
            , "CADASTER_l_data"
            , "CADASTER_s_data"
            , "CADASTER_t_data"
            , "CADASTER_p_data"
            , "imoti"
            , "LESO_c_data"
            , "LESO_l_data"
            , "LESO_s_data"
            , "LESO_t_data"
            , "podotdeli"
    };
    /**
     * Drawing order as restored from the "order" preference. It may hold fewer than nine layers
     * when the stored list omits ids, and those layers stay reachable by id through layersById.
     */
    private final ArrayList<LayerSettings> layers = new ArrayList<LayerSettings>(9);
    private final DemoProjectProvider host;
    /**
     * Every layer keyed by its id 1 to 9; unlike layers, this map is never reordered or trimmed
     * after construction.
     */
    private final SparseArrayCompat<LayerSettings> layersById = new SparseArrayCompat<LayerSettings>(9);
    /**
     * Tables keyed by id 1 to 12; each entry's second constructor argument links it to a layer id,
     * or -1 for a table without a layer.
     */
    private final SparseArrayCompat<TableEntry> tableEntries = new SparseArrayCompat<TableEntry>(12);
    private final String prefsName;
    /**
     * Not final because reloadPrefs replaces it with a fresh handle.
     */
    private SharedPreferences prefs;
    /**
     * Opened lazily by getDatabase and then reused for the life of this object.
     */
    private SQLiteDatabase database;

    DemoProject(final DemoProjectProvider host, final String prefsName) {
        this.host = host;
        this.prefsName = prefsName;

        // The database file lives under this path, so a null path aborts construction with
        // IllegalStateException before any layer or table is set up.
        final String path = getPath();
        if (path == null) {
            throw new IllegalStateException();
        }

        // Each layer takes four consecutive DemoExtents entries. The CADASTER layers use entries
        // 16 to 35 and the LESO layers 0 to 15, so layer ids and extent indexes do not run in the
        // same order.
        layersById.put(
                1
                , new LayerSettings(
                        1
                        , "CADASTER_c"
                        , GeometryType.POLYGON
                        , Condition.CADASTER
                        , DemoExtents.get(16)
                        , DemoExtents.get(17)
                        , DemoExtents.get(18)
                        , DemoExtents.get(19)));
        layersById.put(
                2
                , new LayerSettings(
                        2
                        , "CADASTER_l"
                        , GeometryType.LINEAR
                        , Condition.CADASTER
                        , DemoExtents.get(20)
                        , DemoExtents.get(21)
                        , DemoExtents.get(22)
                        , DemoExtents.get(23)));
        layersById.put(
                3
                , new LayerSettings(
                        3
                        , "CADASTER_s"
                        , GeometryType.POINT
                        , Condition.CADASTER
                        , DemoExtents.get(24)
                        , DemoExtents.get(25)
                        , DemoExtents.get(26)
                        , DemoExtents.get(27)));
        layersById.put(
                4
                , new LayerSettings(
                        4
                        , "CADASTER_t"
                        , GeometryType.POINT
                        , Condition.CADASTER
                        , DemoExtents.get(28)
                        , DemoExtents.get(29)
                        , DemoExtents.get(30)
                        , DemoExtents.get(31)));
        layersById.put(
                5
                , new LayerSettings(
                        5
                        , "CADASTER_p"
                        , GeometryType.POINT
                        , Condition.CADASTER
                        , DemoExtents.get(32)
                        , DemoExtents.get(33)
                        , DemoExtents.get(34)
                        , DemoExtents.get(35)));
        layersById.put(
                6
                , new LayerSettings(
                        6
                        , "LESO_c"
                        , GeometryType.POLYGON
                        , Condition.LESO
                        , DemoExtents.get(0)
                        , DemoExtents.get(1)
                        , DemoExtents.get(2)
                        , DemoExtents.get(3)));
        layersById.put(
                7
                , new LayerSettings(
                        7
                        , "LESO_l"
                        , GeometryType.LINEAR
                        , Condition.LESO
                        , DemoExtents.get(4)
                        , DemoExtents.get(5)
                        , DemoExtents.get(6)
                        , DemoExtents.get(7)));
        layersById.put(
                8
                , new LayerSettings(
                        8
                        , "LESO_s"
                        , GeometryType.POINT
                        , Condition.LESO
                        , DemoExtents.get(8)
                        , DemoExtents.get(9)
                        , DemoExtents.get(10)
                        , DemoExtents.get(11)));
        layersById.put(
                9
                , new LayerSettings(
                        9
                        , "LESO_t"
                        , GeometryType.POINT
                        , Condition.LESO
                        , DemoExtents.get(12)
                        , DemoExtents.get(13)
                        , DemoExtents.get(14)
                        , DemoExtents.get(15)));

        // Every table shares this one tag, the same value getTag builds, so the per-table getTag
        // overloads need no lookup.
        final long tag = TagFactory.create(ProjectKind.ZEM.code, 196611);
        // history, imoti and podotdeli carry -1 as layer id; the others point at layers 1 to 9 in
        // the same sequence as their names.
        tableEntries.put(1, new TableEntry(1, -1, tag, "history", "history"));
        tableEntries.put(2, new TableEntry(2, 1, tag, "CADASTER_c_data", "CADASTER_c_data"));
        tableEntries.put(3, new TableEntry(3, 2, tag, "CADASTER_l_data", "CADASTER_l_data"));
        tableEntries.put(4, new TableEntry(4, 3, tag, "CADASTER_s_data", "CADASTER_s_data"));
        tableEntries.put(5, new TableEntry(5, 4, tag, "CADASTER_t_data", "CADASTER_t_data"));
        tableEntries.put(6, new TableEntry(6, 5, tag, "CADASTER_p_data", "CADASTER_p_data"));
        tableEntries.put(7, new TableEntry(7, -1, tag, "imoti", "imoti"));
        tableEntries.put(8, new TableEntry(8, 6, tag, "LESO_c_data", "LESO_c_data"));
        tableEntries.put(9, new TableEntry(9, 7, tag, "LESO_l_data", "LESO_l_data"));
        tableEntries.put(10, new TableEntry(10, 8, tag, "LESO_s_data", "LESO_s_data"));
        tableEntries.put(11, new TableEntry(11, 9, tag, "LESO_t_data", "LESO_t_data"));
        tableEntries.put(12, new TableEntry(12, -1, tag, "podotdeli", "podotdeli"));

        // prefs must be set before the layers load, because each LayerSettings.load reads from it.
        prefs = host.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // With no saved order, the layers are listed in reverse id order. Otherwise the
        // comma-separated ids are followed exactly as written.
        final String order = prefs.getString("order", null);
        if (order == null) {
            // The sparse array keeps keys sorted, so index 8 holds id 9 and layers starts 9, 8, …
            // 1.
            for (int i = layersById.size() - 1; i >= 0; i--) {
                final LayerSettings ls = layersById.valueAt(i);
                if (ls != null) {
                    ls.load(prefs);
                    layers.add(ls);
                }
            }
        } else {
            // Example: "3,1,2" yields layers 3, 1, 2 and nothing else. An id with no layer is
            // logged and dropped, text that is not a number is logged and skipped, and an id
            // written twice adds the same settings object twice.
            final String[] orderIds = order.split(",");
            for (String id : orderIds) {
                try {
                    final int i = Integer.parseInt(id);
                    final LayerSettings ls = layersById.get(i);
                    if (ls != null) {
                        ls.load(prefs);
                        layers.add(ls);
                    } else
                        Log.e(getClass().getSimpleName(), "Can't find layer with id " + i);
                } catch (NumberFormatException e) {
                    Log.e(DemoProject.class.getSimpleName(), "Can't convert string " + id + " to layer id");
                }
            }
        }

        // Opens and caches the database now, so later calls find it ready.
        getDatabase();
    }

    /**
     * Writes the ids in the current layers order, so layers 9, 8, 1 become "9,8,1"; apply stores
     * them asynchronously. An empty list writes "", which the constructor splits into one empty
     * entry that fails to parse and is logged.
     */
    private void saveOrder() {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < layers.size(); i++) {
            order.append(layers.get(i).getId());
            if (i < layers.size() - 1) order.append(',');
        }
        prefs.edit().putString("order", order.toString()).apply();
    }

    @Override
    public void setShowLabels(int layerId, boolean showLabels) {
        final LayerSettings ls = layersById.get(layerId);
        if (ls != null) {
            ls.setShowLabels(showLabels);
            // Key is the layer id plus ".show_labels", e.g. "4.show_labels".
            prefs.edit().putBoolean(ls.getId() + ".show_labels", showLabels).apply();
        }
    }

    @Override
    public void saveQuery(int tableId, int rowId) {
        // getActiveQueryIds reads both values back as a pair.
        prefs.edit().putInt("query_layer", tableId).putInt("query", rowId).apply();
    }

    /**
     * position1 and position2 are positions in layers, not layer ids. Collections.swap throws
     * IndexOutOfBoundsException outside 0..size-1. The new order is saved right away.
     */
    @Override
    public void swapLayers(int position1, int position2) {
        Collections.swap(layers, position1, position2);
        saveOrder();
    }

    @Override
    public String getLayerName(int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // Null for an id outside 1 to 9.
        return ls == null ? null : ls.getName();
    }

    @Override
    public int getTableLayerId(int tableId) {
        // Returns -1 both for an unknown table and for a table with no layer; table 2 gives layer
        // 1, table 7 gives -1.
        final TableEntry te = tableEntries.get(tableId);
        return te == null ? -1 : te.getLayerId();
    }

    @Override
    protected Context getContext() {
        return host.getContext();
    }

    @Override
    public String getPath() {
        // The host is always asked with argument 1.
        return host.getProjectPath(1);
    }

    @Override
    public String getTableName(int table) {
        // Valid for ids 1 to 12: table 1 is "history", while 0 or 13 throws
        // ArrayIndexOutOfBoundsException.
        return tableNames[table - 1];
    }

    @Override
    public long getTag() {
        // Same tag as every TableEntry built in the constructor.
        return TagFactory.create(ProjectKind.ZEM.code, 196611);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // Later calls return the cached instance without touching the helper again.
        if (database != null) return database;
        // The file is demo_data.db inside the project folder returned by getPath.
        final String path = getPath() + "/demo_data.db";
        database = new ProjectDatabaseHelper(host.context, path).getReadableDatabase();
        return database;
    }

    @Override
    public boolean isShowLabels(int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // Unknown layer ids report false.
        return ls != null && ls.isShowLabels();
    }

    @Override
    public int[] getActiveQueryIds() {
        // Element 0 is the table and element 1 the row stored by saveQuery; each is -1 until the
        // first save.
        return new int[]{prefs.getInt("query_layer", -1), prefs.getInt("query", -1)};
    }

    @Override
    public float[] getMapState() {
        // The index order (x, y, scale) must match saveMapState. Before the first save the
        // defaults are 0, 0 and a scale of 0.007.
        return new float[]{
                prefs.getFloat("view_x", 0f),
                prefs.getFloat("view_y", 0f),
                prefs.getFloat("view_scale", 0.007f)};
    }

    @Override
    public Cursor getLayerCursor(int tableId) {
        // Every table id gets the same shared empty cursor from the provider.
        return DemoProjectProvider.emptyCursor;
    }

    @Override
    public BaseLayer getLayer(int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // A new layer object is built on each call; the result is null for an unknown id or when
        // createLayer fails.
        return ls == null ? null : createLayer(ls);
    }

    @Override
    public String getLayerTitle(int layerId) {
        return getLayerName(layerId);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Only getDatabase gives database access in this project.
        throw new UnsupportedOperationException();
    }

    @Override
    public Condition[] getVisibleConditions() {
        // Only visible polygon layers contribute, in layers order, and null or UNKNOWN conditions
        // are skipped. With the default order and both polygon layers visible, the result is LESO
        // then CADASTER.
        List<Condition> conditions = new ArrayList<Condition>();
        for (final LayerSettings layer : layers) {
            if (layer.isVisible() && GeometryType.POLYGON == layer.getGeometryType()) {
                final Condition condition = layer.getCondition();
                if (null != condition && Condition.UNKNOWN != condition)
                    conditions.add(condition);
            }
        }
        if (conditions.size() == 0) return new Condition[0];
        return conditions.toArray(new Condition[0]);
    }

    @Override
    public LayerFilter[] getFilters() {
        return new LayerFilter[0];
    }

    @Override
    public Cursor getTablesCursor() {
        return new RowCursor();
    }

    /**
     * Serves tableEntries from memory as a cursor with one row per table, in ascending id order.
     * Column 0 is the table id, 1 its layer id, 2 the table name, 3 a constant 1 and 4 the tag
     * read through getLong (getInt gives -1 there). getString also answers column 5 with the
     * display name. Position 0 is table 1. Observers, extras and notifications are ignored.
     */
    private class RowCursor implements Cursor {

        /**
         * Starts before the first row; callers must move before reading, because values come from
         * tableEntries.valueAt(position).
         */
        private int position = -1;

        @Override
        public void close() {}

        @Override
        public void deactivate() {}

        @Override
        public float getFloat(int index) {
            return 0;
        }

        @Override
        public Bundle getExtras() {
            return null;
        }

        @Override
        public void setExtras(Bundle extras) {}

        @Override
        public Bundle respond(Bundle extras) {
            return null;
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {}

        @Override
        public Uri getNotificationUri() {
            return null;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public short getShort(int columnIndex) {
            return 0;
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return false;
        }

        @Override
        public byte[] getBlob(final int index) {
            return new byte[0];
        }

        @Override
        public int getColumnCount() {
            return PointTableColumns.COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(final int index) {
            return PointTableColumns.COLUMN_NAMES[index];
        }

        @Override
        public String[] getColumnNames() {
            return PointTableColumns.COLUMN_NAMES;
        }

        @Override
        public int getCount() {
            // Twelve rows, one per entry in tableEntries.
            return tableEntries.size();
        }

        @Override
        public int getInt(final int index) {
            // Columns 2 and 4 have no int value here and yield -1, and column 3 is always 1; these
            // answers do not look at the row.
            if ((2 == index || 4 == index)) return -1;
            if (3 == index) return 1;
            final TableEntry te = tableEntries.valueAt(position);
            if (te == null) return -1;
            if (index == 0) return te.getId();
            if (1 == index) return te.getLayerId();
            // Any column other than 0 to 4 throws.
            throw new IndexOutOfBoundsException("index " + index + " is out of bounds");
        }

        @Override
        public long getLong(final int index) {
            // Only column 4, the tag, has a long value; every other column gives -1.
            if (4 != index) return -1;
            final TableEntry te = tableEntries.valueAt(position);
            return te == null ? -1 : te.getTag();
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public String getString(final int index) {
            // Column 2 gives the table name and column 5 the display name; other columns give
            // null.
            switch (index) {
                case 2:
                    return tableEntries.valueAt(position).getTableName();
                case 5:
                    return tableEntries.valueAt(position).getDisplayName();
            }
            return null;
        }

        @Override
        public boolean isAfterLast() {
            return position >= tableEntries.size();
        }

        @Override
        public boolean isBeforeFirst() {
            return position < 0;
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public boolean isFirst() {
            return position == 0;
        }

        @Override
        public boolean isLast() {
            return position == tableEntries.size() - 1;
        }

        @Override
        public boolean isNull(int index) {
            return false;
        }

        @Override
        public boolean move(int jump) {
            // Relative moves are not supported: the position stays unchanged and false is
            // returned.
            return false;
        }

        @Override
        public boolean moveToFirst() {
            // The row count is fixed at twelve, so moving to the first row always succeeds.
            position = 0;
            return true;
        }

        @Override
        public boolean moveToLast() {
            position = tableEntries.size() - 1;
            return true;
        }

        @Override
        public boolean moveToNext() {
            // Stops on the last row, index 11, returning false without moving past it.
            if (position >= tableEntries.size() - 1) return false;
            position++;
            return true;
        }

        @Override
        public boolean moveToPosition(int position) {
            // -1, the before-first position, is accepted; any value from the row count up is
            // refused and the position kept.
            if (-1 > position || tableEntries.size() <= position) return false;
            this.position = position;
            return true;
        }

        @Override
        public boolean moveToPrevious() {
            // From row 0 this steps to -1, the before-first position; the move is refused only
            // from -1 or below.
            if (position < 0) return false;
            position--;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public int getType(int column) {
            // Types match getInt and getString: columns 0, 1, 3 and 4 are integers and column 2 is
            // a string; any other column throws.
            switch (column) {
                case 0:
                case 1:
                    return Cursor.FIELD_TYPE_INTEGER;
                case 2:
                    return Cursor.FIELD_TYPE_STRING;
                case 3:
                case 4:
                    return Cursor.FIELD_TYPE_INTEGER;
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public void copyStringToBuffer(int index, CharArrayBuffer dest) {
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public boolean requery() {
            return true;
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getColumnIndex(String column) {
            // Every column name maps to index 0, and the OrThrow variant below never throws.
            return 0;
        }

        @Override
        public int getColumnIndexOrThrow(String column) {
            return 0;
        }
    }

    @Override
    public List<BaseLayer> getVisibleLayers() {
        // layers is read back to front, so with the default order 9 to 1 the result runs from
        // layer 1 to 9. Hidden layers are skipped, and a layer that createLayer cannot build is
        // logged and left out.
        final List<BaseLayer> visibleLayers = new ArrayList<BaseLayer>(layers.size());
        for (int i = layers.size() - 1; i >= 0; i--) {
            final LayerSettings settings = layers.get(i);
            if (settings.isVisible()) {
                final BaseLayer layer = createLayer(settings);
                if (layer == null)
                    Log.e(DemoProject.class.getSimpleName(), "Error getting layer " + settings.getName());
                else
                    visibleLayers.add(layer);
            }
        }
        return visibleLayers;
    }

    public List<LayerSettings> getLayers() {
        // Returns the field itself, so reordering it changes drawing order; within this class the
        // order is only saved by swapLayers.
        return layers;
    }

    void reloadPrefs() {
        // Takes a fresh handle on the same preferences file; layer settings are not re-read until
        // loadLayerSettings runs.
        prefs = host.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void loadLayerSettings() {
        // Reloads all nine layers by id, including any left out of the saved order.
        for (int i = 0; i < layersById.size(); i++) {
            final LayerSettings layerSettings = layersById.valueAt(i);
            if (layerSettings != null) {
                layerSettings.load(prefs);
            }
        }
    }

    /**
     * Builds a new layer of the class matching the geometry type. Its Extent is made from the
     * settings' four blobs, the ARGB color is split into floats from 0 to 1, and the condition is
     * copied across. A fully opaque pure red color gives {1, 0, 0, 1}. Any exception while
     * building is printed and null is returned, as it is for a geometry type with no case here.
     */
    protected BaseLayer createLayer(LayerSettings settings) {
        try {
            final BaseLayer layer;
            switch (settings.getGeometryType()) {
                case POLYGON:
                    layer = new PolygonLayer(settings.getId(),
                            this, settings.getName(), new Extent(settings.getHeaderBlob(), settings.getIndexBlob(), settings.getLabelBlob(), settings.getExtraBlob()));
                    layer.setColor(new float[]{
                            Color.red(settings.getColor()) / 255f,
                            Color.green(settings.getColor()) / 255f,
                            Color.blue(settings.getColor()) / 255f,
                            Color.alpha(settings.getColor()) / 255f
                    });
                    layer.setCondition(settings.getCondition());
                    return layer;
                case LINEAR:
                    layer = new LineLayer(settings.getId(),
                            this, settings.getName(), new Extent(settings.getHeaderBlob(), settings.getIndexBlob(), settings.getLabelBlob(), settings.getExtraBlob()));
                    layer.setColor(new float[]{
                            Color.red(settings.getColor()) / 255f,
                            Color.green(settings.getColor()) / 255f,
                            Color.blue(settings.getColor()) / 255f,
                            Color.alpha(settings.getColor()) / 255f,
                    });
                    layer.setCondition(settings.getCondition());
                    return layer;
                case POINT:
                    layer = new PointLayer(settings.getId(),
                            this, settings.getName(), new Extent(settings.getHeaderBlob(), settings.getIndexBlob(), settings.getLabelBlob(), settings.getExtraBlob()));
                    layer.setColor(new float[]{
                            Color.red(settings.getColor()) / 255f,
                            Color.green(settings.getColor()) / 255f,
                            Color.blue(settings.getColor()) / 255f,
                            Color.alpha(settings.getColor()) / 255f,
                    });
                    layer.setCondition(settings.getCondition());
                    return layer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getTag(String tableName) {
        // The table name is ignored; all tables share one tag.
        return getTag();
    }

    @Override
    public Condition getLayerCondition(int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // Null for an unknown layer id.
        return ls == null ? null : ls.getCondition();
    }

    @Override
    public long getTag(int tableId) {
        // Same single tag for every table id.
        return getTag();
    }

    @Override
    public double[] getReferencePoint() {
        // Read through ByteArrays.getDouble with 0.0 as the third argument; element 0 comes from
        // rx and element 1 from ry.
        return new double[]{
                ByteArrays.getDouble(prefs, "rx", 0.0),
                ByteArrays.getDouble(prefs, "ry", 0.0)};
    }

    @Override
    protected SharedPreferences.Editor getEditor() {
        // A new editor on each call; the caller must apply or commit its changes.
        return prefs.edit();
    }

    @Override
    public LayerSettings getLayerSettings(final int layerId) {
        return layersById.get(layerId);
    }

    @Override
    public Cursor getStyleCursor(final int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // Null both for an unknown id and for a layer without styles.
        return ls != null && ls.hasStyles() ? new StyleCursor(ls) : null;
    }

    @Override
    public void setActive(final boolean state) {

    }

    @Override
    public void removeTable(final int tableId) {

    }

    @Override
    public void saveMapState(float[] matrix) {
        // matrix needs at least three entries: x, y and scale, in the order getMapState reads them
        // back.
        prefs.edit()
                .putFloat("view_x", matrix[0])
                .putFloat("view_y", matrix[1])
                .putFloat("view_scale", matrix[2])
                .apply();
    }

    @Override
    public void setLayerVisible(int layerId, boolean value) {
        final LayerSettings ls = layersById.get(layerId);
        if (ls != null) {
            ls.setVisible(value);
            // Key is the layer id plus ".visible", e.g. "6.visible".
            prefs.edit().putBoolean(layerId + ".visible", value).apply();
        }
    }

    @Override
    public void setLayerColor(int layerId, int color) {
        final LayerSettings ls = layersById.get(layerId);
        if (ls != null) {
            ls.setColor(color);
            // Unlike the other per-layer keys, this one uses the layer name, e.g. "LESO_c.color".
            prefs.edit().putInt(ls.getName() + ".color", color).apply();
        }
    }

    /**
     * Ids come out in layers order and only for layers present there; with the default order,
     * POLYGON gives {6, 1}.
     */
    public int[] layerIdsOfType(GeometryType type) {
        final List<Integer> result = new ArrayList<Integer>();
        for (final LayerSettings ls: layers) {
            if (ls.getGeometryType().equals(type)) result.add(ls.getId());
        }
        final int[] ret = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            ret[i] = result.get(i);
        }
        return ret;
    }

    @Override
    public int getLayerColor(final int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // Unknown ids get this fixed fallback color instead of failing.
        return ls == null ? 2130738944 : ls.getColor();
    }

    @Override
    public Cursor getTableCursor(int tableId) {
        return DemoProjectProvider.emptyCursor;
    }

    @Override
    public String getZoneCode() {
        return prefs.getString("cs_zone", null);
    }

    @Override
    public LabelState getTableState(int tableId) {
        final TableEntry te = tableEntries.get(tableId);
        // PRESENT for any id 1 to 12, whether or not the table has a layer.
        return te == null ? LabelState.NOT_PRESENT : LabelState.PRESENT;
    }

    @Override
    public LabelState getLabelState(int layerId) {
        final LayerSettings ls = layersById.get(layerId);
        // NOT_PRESENT for an unknown layer id.
        return ls == null ? LabelState.NOT_PRESENT : ls.getLabelState();
    }

    @Override
    public void setLabelState(int layerId, LabelState state) {
        final LayerSettings ls = layersById.get(layerId);
        // An unknown id returns before anything is stored or passed to the superclass.
        if (ls == null) return;
        ls.setLabelState(state);
        // Stored as the state's numeric value under a key such as "1.label_state", and only then
        // is the superclass told.
        prefs.edit().putInt(ls.getId() + ".label_state", state.value).apply();

        super.setLabelState(layerId, state);
    }

    @Override
    public long[] getRecordIds(final int tableId) {
        return new long[0];
    }

    @Override
    public void setState(Database.State state) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLayerId(final Condition condition, final GeometryType geometryType) {
        // Only polygon requests match: CADASTER gives 1 and LESO gives 6. A non-polygon CADASTER
        // request falls through to the LESO case, whose polygon test also fails, so it ends at -1
        // like any other condition.
        switch (condition) {
            case CADASTER:
                if (GeometryType.POLYGON.equals(geometryType)) return 1;
            case LESO:
                if (GeometryType.POLYGON.equals(geometryType)) return 6;
        }
        return -1;
    }

    @Override
    public String getTitle() {
        // The provider's getProjectTitle asks this method, so the title is read here: the
        // description stored at install.
        return prefs.getString("description", getName());
    }

    @Override
    public void updateLayer(final int index, final int value) {

    }

    @Override
    public int getPendingCount() {
        return 0;
    }

    @Override
    public int getFormat() {
        return 1;
    }

    @Override
    public int getSelectedLayer() {
        return -1;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public int getActiveTable() {
        return -1;
    }

    @Override
    public Cursor getRecordCursor(int tableId) {
        return null;
    }

    @Override
    protected void onTableChanged(final int tableId) {

    }

    /**
     * getTitle also uses this name when no description is stored.
     */
    @Override
    public String getName() {
        return "demo";
    }

    /**
     * Positions 0 to 5 map to ids 1 to 6, and positions 6 to 10 map to ids 8 to 12, so eleven
     * tables are reachable by position.
     */
    @Override
    public int getTableIdAt(final int position) {
        // Table 7 ("imoti") is skipped
        if (position < 6) return position + 1;
        return position + 2;
    }

    @Override
    public Database.State getState() {
        return null;
    }

    @Override
    public int getTableId(final String tableName) {
        return -1;
    }

    @Override
    public boolean exportTable(final int outTable, final String tableName) {
        return false;
    }

    @Override
    public int importTrack(final int trackId, final ArrayDeque<TrackData> track, final boolean selectArea, final boolean force) {
        return 0;
    }

    @Override
    public void setStyleVisible(final int layerId, final int style, final boolean visible) {
        // Unknown layer ids are ignored, and nothing is stored.
        final LayerSettings ls = layersById.get(layerId);
        if (ls != null) {
            ls.setStyleVisible(style, visible);
            // Key joins the layer id and the style number, e.g. "3.style.2".
            prefs.edit().putBoolean(ls.getId() + ".style." + style, visible).apply();
        }
    }
}
