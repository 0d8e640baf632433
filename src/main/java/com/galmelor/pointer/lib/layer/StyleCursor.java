/*
 * Presents a layer's style visibility map as cursor rows with four integer columns: row position,
 * layer id, style id, and visibility as 1 or 0. The cursor keeps the map reference taken at
 * construction. If the settings had no styles then, it stays empty even after loadStyles creates a
 * map later. The numeric getters all delegate to getInt.
 */
package com.galmelor.pointer.lib.layer;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.util.SparseBooleanArray;

import com.galmelor.pointer.lib.content.cursor.AbstractCursor;

public class StyleCursor extends AbstractCursor {

    private final SparseBooleanArray styles;
    private final LayerSettings settings;

    public StyleCursor(LayerSettings settings) {
        this.settings = settings;
        // The reference is taken once. Entries added later to the same map show up, but a map
        // created later does not.
        this.styles = settings.styles;
    }

    @Override
    public String[] getColumnNames() {
        return new String[0];
    }

    @Override
    public int getCount() {
        // No map gives zero rows, so the keyAt and valueAt calls below are never reached in that
        // case.
        return styles == null ? 0 : styles.size();
    }

    @Override
    public double getDouble(int column) {
        return getInt(column);
    }

    @Override
    public float getFloat(int column) {
        return getInt(column);
    }

    @Override
    public int getInt(int column) {
        switch (column) {
            case 0:
                return position; // _id
            case 1:
                return settings.getId(); // layer id
            case 2:
                // position comes from AbstractCursor and must lie between 0 and getCount minus 1
                // for keyAt and valueAt.
                return styles.keyAt(position); // style id
            case 3:
                return styles.valueAt(position) ? 1 : 0; // visible
            default:
                throw new IndexOutOfBoundsException("No such column " + column);
        }
    }

    @Override
    public long getLong(int column) {
        return getInt(column);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getType(int column) {
        switch (column) {
            case 0:
            case 1:
            case 2:
            case 3:
                // All four columns are reported as integers, matching getInt.
                return Cursor.FIELD_TYPE_INTEGER;
            default:
                throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public byte[] getBlob(int column) {
        return null;
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public String getColumnName(int column) {
        return null;
    }

    @Override
    public short getShort(int column) {
        return -1;
    }

    @Override
    public String getString(int column) {
        return null;
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }
}
