/*
 * Keeps the selected features and their shapes in two lists, draws the shapes as yellow outlines,
 * and tests whether a screen tap hits a shape. setSelection replaces both lists and then notifies
 * the listener. draw and hits both go through the view to convert map coordinates to screen
 * coordinates, so hit distances are screen pixels measured against a density-scaled tolerance.
 */
package com.galmelor.pointer.lib.drawing.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import gis.core.data.store.geometry.Filter;
import gis.core.data.store.geometry.PolygonFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The features a tap selected, outlined over the map. A tap hits a polygon inside one of its
 * rings (even-odd), a line or a point within the tolerance, all measured on the screen.
 */
public class SelectionOverlay {

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    /**
     * Hit radius in screen pixels: 8 per density unit, so 16 px at density 2.
     */
    private final float tolerance;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<DrawingView.Feature> selected = new ArrayList<>();
    private final List<Filter> shapes = new ArrayList<>();
    private OnSelectionChangedListener listener;

    SelectionOverlay(float density) {
        tolerance = 8 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.YELLOW);
    }

    void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a new list, so callers cannot change the selection through it.
     */
    List<DrawingView.Feature> getSelected() {
        return new ArrayList<>(selected);
    }

    void setSelection(List<DrawingView.Feature> features, List<Filter> featureShapes) {
        selected.clear();
        selected.addAll(features);
        shapes.clear();
        shapes.addAll(featureShapes);
        if (null != listener) {
            listener.onSelectionChanged();
        }
    }

    /**
     * Empties both lists without calling the listener.
     */
    void clear() {
        selected.clear();
        shapes.clear();
    }

    void draw(Canvas canvas, DrawingView view) {
        for (Filter shape : shapes) {
            // The second argument is true only for polygon shapes.
            canvas.drawPath(view.toPath(shape, shape instanceof PolygonFilter), paint);
        }
    }

    boolean hits(DrawingView view, Filter feature, Filter.GeometryType type, float x, float y) {
        boolean inside = false;
        for (float[] part : feature.parts) {
            int n = part.length / 2;
            for (int i = 0; i < n; i++) {
                float x1 = view.toScreenX(part[2 * i]);
                float y1 = view.toScreenY(part[2 * i + 1]);
                if (Filter.GeometryType.POINT == type) {
                    if (Math.hypot(x - x1, y - y1) <= tolerance) {
                        return true;
                    }
                    continue;
                }
                // j is the previous vertex. Polygons wrap from vertex 0 to vertex n-1, so each
                // ring is closed. Lines get -1 at vertex 0 and skip it.
                int j = Filter.GeometryType.POLYGON == type ? (i + n - 1) % n : i - 1;
                if (j < 0) {
                    continue;
                }
                float x0 = view.toScreenX(part[2 * j]);
                float y0 = view.toScreenY(part[2 * j + 1]);
                if (distance(x, y, x0, y0, x1, y1) <= tolerance) {
                    return true;
                }
                // Even-odd test: an edge toggles inside when it straddles the tap's y and crosses
                // to the right of the tap. The division only runs when y0 and y1 differ. Crossings
                // add up over all parts, so a tap inside a hole toggles twice and ends up outside.
                if ((y1 > y) != (y0 > y) && x < x0 + (y - y0) * (x1 - x0) / (y1 - y0)) {
                    inside = !inside;
                }
            }
        }
        // Lines only hit near a segment, so their crossing count is ignored.
        return Filter.GeometryType.POLYGON == type && inside;
    }

    /**
     * Distance from (x, y) to the closest point of the segment, with t clamped to 0..1. For
     * (0,0)-(10,0) and point (15,3), t = 150/100 = 1.5, which is clamped to 1, giving hypot(5, 3)
     * ≈ 5.83. A zero-length segment uses its start point.
     */
    private static double distance(float x, float y, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = dx * dx + dy * dy;
        float t = 0 == length ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / length));
        return Math.hypot(x - (x0 + t * dx), y - (y0 + t * dy));
    }
}
