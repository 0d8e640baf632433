/*
 * Checks that a StyleCursor built from loaded layer settings gives one row per stored style and
 * moves like an Android cursor. It seeds shared preferences, loads them into a LayerSettings,
 * wraps that in the cursor, walks the rows forward, then jumps back with moveToFirst and move.
 */
package com.galmelor.pointer.lib.layer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import gis.core.data.store.geometry.Filter;
import spatial.store.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyleCursorTest {

    @Test
    public void rowsFollowTheCursorsMoves() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("layers", 0);
        // The stored list names styles 8 and 3 for layer 5, and a false flag is stored only for
        // style 8.
        prefs.edit().putString("5.styles", "8,3").putBoolean("5.style.8", false).commit();
        LayerSettings settings = new LayerSettings(5, "poi", Filter.GeometryType.POINT, Query.Condition.LESO, null, null, null, null);
        settings.load(prefs);

        StyleCursor cursor = new StyleCursor(settings);
        assertEquals(2, cursor.getCount());
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getInt(0)).append(':').append(cursor.getInt(1)).append(':')
                    .append(cursor.getInt(2)).append(':').append(cursor.getInt(3)).append(' ');
        }
        // Each row reads position, layer id, style id and a 0/1 flag. Style 3 comes first with 1,
        // since no flag is stored for it, and style 8 comes second with 0 from its false flag.
        assertEquals("0:5:3:1 1:5:8:0 ", rows.toString());
        assertTrue(cursor.moveToFirst());
        assertEquals(3, cursor.getInt(2));
        // move is relative to the current row, so from row 0 a move of 1 lands on row 1, style 8.
        assertTrue(cursor.move(1));
        assertEquals(8, cursor.getInt(2));
    }
}
