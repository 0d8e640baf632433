/*
 * Checks how DrawingView turns touches into selections and map-state changes, using the demo
 * project's visible layers in a 400 x 400 view. tapAt converts a map point to a pixel and sends a
 * tap through DemoMap.touch, then reads the selected features. fingers builds multi-pointer
 * MotionEvents for a pinch, and the panned/zoomed state and listener events are checked after it.
 */
package com.galmelor.pointer.lib.drawing.view;

import android.app.Activity;
import android.view.MotionEvent;

import com.galmelor.pointer.demo.ui.DemoMap;
import com.galmelor.pointer.lib.project.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DrawingViewTest {

    private DrawingView view;
    private final List<String> events = new ArrayList<>();

    /**
     * The demo layers in a 400 x 400 view at 2.5 pixels per map unit, centred on (-60, -12).
     */
    @Before
    public void setUp() throws Exception {
        Project project = DemoMap.open(true);
        view = new DrawingView(Robolectric.buildActivity(Activity.class).setup().get());
        // The view is laid out by hand, since it is never attached to a window, so its width and
        // height are 400.
        view.layout(0, 0, 400, 400);
        view.setLayers(project.getVisibleLayers(), null, null, null);
        // Scale 0.0125 times half of 400 gives 2.5 pixels per map unit, the factor tapAt uses.
        view.setMapState(new float[]{-60, -12, 0.0125f});
    }

    private String tapAt(float x, float y) {
        // Inverse of the view's mapping for centre (-60, -12): for example, (-52, -36) becomes
        // (200 + 8 * 2.5, 200 + 24 * 2.5) = (220, 260).
        DemoMap.touch(view, 200 + (x + 60) * 2.5f, 200 - (y + 12) * 2.5f);
        return view.getSelectedFeatures().toString();
    }

    @Test
    public void aTapSelectsPolygonsAroundItAndLinesAndPointsNearItTopLayerFirst() {
        assertEquals("[CADASTER_c #2]", tapAt(-52, -36));
        // Two pixels right of the line x = -36, ten from the parcel's edge x = -40.
        assertEquals("[CADASTER_l #2]", tapAt(-35.2f, -12));
        // Both the point and the polygon under it are listed, with the point layer, drawn on top,
        // first.
        assertEquals("[CADASTER_p #2, CADASTER_c #2]", tapAt(-64, -24));
        // On the edge the two parcels share.
        assertEquals("[CADASTER_c #1, CADASTER_c #2]", tapAt(-80, -28));
        assertEquals("[]", tapAt(-20, 36));
    }

    /**
     * Pointer i gets id i and the coordinates at xy[2i] and xy[2i + 1], so an odd trailing value
     * is ignored.
     */
    private static MotionEvent fingers(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both event times are 0, meta state and button state are 0, and both precisions are 1;
        // the remaining zeros are the device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchScalesByTheFingersSpanAroundTheirMidpointAndReportsTheZoom() {
        view.setOnTouchPanZoomEventsListener(new DrawingView.OnTouchPanZoomEventsListener() {
            public void onPanStarted() { events.add("pan"); }
            public void onPanFinished() { events.add("pan end"); }
            public void onZoomStarted() { events.add("zoom"); }
            public void onZoomFinished() { events.add("zoom end"); }
            public void onRotationStarted() { }
            public void onRotationFinished() { }
        });
        // Map point (-52, -12) stays under the fingers' midpoint (220, 200) while their span doubles.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 200, 200));
        // The pointer index sits in the action's index bits, so this is the second finger, index
        // 1, going down.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200, 240, 200));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 180, 200, 260, 200));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 180, 200, 260, 200));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 180, 200));
        // The span grows from 40 px (200 to 240) to 80 px (180 to 260) around midpoint 220, so the
        // scale doubles to 0.025, or 5 px per unit. The point under the midpoint, -60 + 20 / 2.5 =
        // -52, stays there, so the centre becomes -52 - 20 / 5 = -56; y is unchanged because the
        // fingers share one row.
        assertArrayEquals(new float[]{-56, -12, 0.025f}, view.getMapState(), 1e-4f);
        assertEquals("[zoom, zoom end]", events.toString());
        // Lifting the fingers neither pans nor selects.
        assertEquals("[]", view.getSelectedFeatures().toString());
    }
}
