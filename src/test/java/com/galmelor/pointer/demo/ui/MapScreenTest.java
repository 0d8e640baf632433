/*
 * Robolectric tests of the demo map screen: each test starts from the demo project opened in
 * setUp, builds MapActivity through openMap, and then drives menus, taps and drags on its
 * DrawingView. The helpers chain together: screen turns a map point into view pixels for a map
 * state, draw renders the view into a bitmap, and labelPixels and assertColour read that bitmap at
 * points placed by screen. Tests then compare the pixels, the selected-feature and legend lists,
 * toasts and dialogs, and the state saved in the project against the demo data's known shapes.
 */
package com.galmelor.pointer.demo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.fragments.MapLegendFragment;
import com.galmelor.pointer.lib.ui.fragments.SelectedFeaturesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.galmelor.pointer.demo.ui.DemoMap.idle;
import static com.galmelor.pointer.demo.ui.DemoMap.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    /**
     * The project opened before each test; later assertions read the map state and active query
     * ids that the screen saved into it.
     */
    private Project project;

    @Before
    public void setUp() throws Exception {
        // DemoMap.open(true) runs again before every test, so no test sees another test's pan,
        // zoom or label changes.
        project = DemoMap.open(true);
    }

    static MapActivity openMap() {
        // setup() takes the activity through its create, start and resume steps, and idle() runs
        // before any view is read.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        return controller.get();
    }

    static DrawingView drawingView(MapActivity activity) {
        return (DrawingView) activity.findViewById(R.id.drawingView);
    }

    /**
     * The screen point of a map point for the state {x, y, scale} (x, y at the view's centre).
     */
    static float[] screen(DrawingView view, float[] state, float x, float y) {
        // Pixels per map unit are the scale times half the shorter view side, so a 400 x 400 view
        // at scale 0.0125 gives 2.5. Map y grows upward and screen y downward, hence the
        // subtraction: with state {-60, -12, 0.0125}, point (-52, -36) lands at (200 + 8 * 2.5,
        // 200 + 24 * 2.5) = (220, 260).
        float ppu = state[2] * Math.min(view.getWidth(), view.getHeight()) / 2;
        return new float[]{view.getWidth() / 2f + (x - state[0]) * ppu, view.getHeight() / 2f - (y - state[1]) * ppu};
    }

    static Bitmap draw(View view) {
        // The bitmap is the view's size, so coordinates from screen() index it directly, and
        // ARGB_8888 keeps each pixel's full colour for getPixel.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The pixels of about the colour rgb in the 47 x 10 pixels right of and above a label's anchor
     * (map point), where both LESO_c's labels (above it) and its thematic map's (around it) write.
     */
    static int labelPixels(DrawingView view, float x, float y, int rgb) {
        Bitmap bitmap = draw(view);
        float[] anchor = screen(view, view.getMapState(), x, y);
        int count = 0;
        // The window runs 47 columns to the right of the anchor and the 10 rows just above it,
        // since smaller screen y is higher. A pixel counts when DemoMap.distance to rgb is under
        // 30, so near colours count, not only exact ones. The whole window must lie inside the
        // bitmap, because getPixel throws outside it.
        for (int i = (int) anchor[0]; i < anchor[0] + 47; i++) {
            for (int j = (int) anchor[1] - 10; j < anchor[1]; j++) {
                count += DemoMap.distance(bitmap.getPixel(i, j), rgb) < 30 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void mapShowsTheWholeDemoAreaInTheLayersColours() throws Exception {
        MapActivity activity = openMap();
        assertEquals("Map: demo", activity.getTitle().toString());
        DrawingView view = drawingView(activity);
        // The first view, the project's default state, holds the whole demo area, x -120 to 120
        // and y -52 to 52.
        float[] state = view.getMapState();
        // The exact comparison (delta 0) requires the default state to be exactly centre (0, 0) at
        // scale 0.007.
        assertArrayEquals(new float[]{0, 0, 0.007f}, state, 0);
        float[] corner = screen(view, state, -120, -52);
        float[] opposite = screen(view, state, 120, 52);
        // Both corners of the demo area must fall inside the view's pixel range; screen y is
        // smaller at the top, so the lower-left corner is checked against the height and the
        // upper-right corner against 0.
        assertTrue(corner[0] >= 0 && corner[1] < view.getHeight() && opposite[0] < view.getWidth() && opposite[1] >= 0);

        Bitmap bitmap = draw(view);
        // The PNG is written for inspection only; nothing reads it back.
        new File("target").mkdirs();
        FileOutputStream png = new FileOutputStream("target/map_screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // Parcel 2 of CADASTER_c (green 0x2E7D32) and forest block 1 of LESO_c (0x558B2F), both
        // half transparent over white.
        assertColour(0x7F2E7D32, bitmap, screen(view, state, -52, -36));
        assertColour(0x7F558B2F, bitmap, screen(view, state, 10, -5));
        // Point (-20, 36) is empty ground, also used by the tap test, so only the white background
        // shows there.
        assertEquals(Color.WHITE, bitmap.getPixel((int) screen(view, state, -20, 36)[0], (int) screen(view, state, -20, 36)[1]));
    }

    @Test
    public void theForestLayersLabelsAreDrawnUntilItsShowLabelsIsUnticked() {
        MapActivity activity = openMap();
        // LESO_c #1's label, black text above its anchor.
        assertTrue(labelPixels(drawingView(activity), 4, -36, Color.BLACK) > 5);

        // The menu click must succeed before the layer's property screen is opened directly with
        // the layer id extra.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemMapLayers));
        idle();
        // Layer 6 is the forest layer LESO_c, the same id that heads the active query ids in the
        // thematic test.
        Intent properties = new Intent().putExtra("com.galmelor.pointer.layer_id", 6);
        LayerPropertiesActivity layer = Robolectric.buildActivity(LayerPropertiesActivity.class, properties).setup().get();
        idle();
        ((CompoundButton) layer.findViewById(R.id.checkBoxLayerLabels)).performClick();
        layer.finish();
        // Going back to the map must redraw it without LESO_c's labels, so the black pixels above
        // feature 1's anchor drop to zero.
        activity.onBackPressed();
        idle();
        assertEquals(0, labelPixels(drawingView(activity), 4, -36, Color.BLACK));
    }

    /**
     * The expected channel is the colour alpha-blended over white: c * a + 255 * (1 - a), within
     * 3. For 0x7F2E7D32, a = 127 / 255 ≈ 0.498 and red ≈ 46 * 0.498 + 255 * 0.502 ≈ 151. The
     * pixel's own alpha is not checked.
     */
    private static void assertColour(int argb, Bitmap bitmap, float[] at) {
        int pixel = bitmap.getPixel((int) at[0], (int) at[1]);
        float a = Color.alpha(argb) / 255f;
        assertEquals(Color.red(argb) * a + 255 * (1 - a), Color.red(pixel), 3);
        assertEquals(Color.green(argb) * a + 255 * (1 - a), Color.green(pixel), 3);
        assertEquals(Color.blue(argb) * a + 255 * (1 - a), Color.blue(pixel), 3);
    }

    @Test
    public void theOpenProjectActionOpensTheProjectOfItsId() {
        Intent intent = new Intent("open_project").putExtra("com.galmelor.pointer.project_id", 1);
        // The manifest must route the "open_project" action to MapActivity.
        assertEquals(MapActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // With no current project, the title can only come from the project id in the intent.
        Project.setCurrent(null);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("Map: demo", activity.getTitle().toString());

        // A project the store does not hold: the map opens empty.
        Robolectric.buildActivity(MapActivity.class, intent.putExtra("com.galmelor.pointer.project_id", 2)).setup();
        idle();
        assertNull(Project.getCurrent());
    }

    @Test
    public void panAndZoomAreSavedToTheProjectAndRestoredOnTheNextOpening() throws Exception {
        MapActivity activity = openMap();
        DrawingView view = drawingView(activity);
        // The drag moves right and down, and the content follows the finger, so the centre must
        // move to a smaller x and a larger y.
        view.setMapState(new float[]{100, 80, 0.01f});
        touch(view, 100, 100, 140, 100, 160, 120);
        float[] panned = view.getMapState();
        assertTrue(panned[0] < 100 && panned[1] > 80);
        // The new state must already be in the project right after the gesture, before any
        // reopening.
        assertArrayEquals(panned, project.getMapState(), 0);

        DemoMap.open(false);
        // DemoMap.open(false) reopens the project, and a new map screen must start from the saved
        // state, not the default one.
        assertArrayEquals(panned, drawingView(openMap()).getMapState(), 0);
    }

    @Test
    public void aTapListsTheFeaturesUnderItAndEmptyGroundNone() {
        MapActivity activity = openMap();
        DrawingView view = drawingView(activity);
        // At scale 0.025 the shapes are large enough on screen that a tap at (-52, -36) falls
        // inside parcel 2 of CADASTER_c.
        float[] state = {-60, -12, 0.025f};
        view.setMapState(state);
        touch(view, screen(view, state, -52, -36));
        ListFragment features = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectedFeatures");
        assertEquals(1, features.getListAdapter().getCount());
        assertEquals("CADASTER_c #2", features.getListAdapter().getItem(0).toString());
        // Editing a feature is for the full version.
        ((SelectedFeaturesFragment) features).onItemLongClick(null, null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        touch(view, screen(view, state, -20, 36));
        // A tap on empty ground empties the same list instead of leaving the earlier selection.
        assertEquals(0, features.getListAdapter().getCount());
    }

    @Test
    public void fullVersionItemsToastAndTheShippedThematicMapIsDrawnAndHasALegend() throws Exception {
        MapActivity activity = openMap();
        for (int item : new int[]{R.id.itemMapGps, R.id.itemMapManageTracks, R.id.itemImportTable,
                R.id.itemTablesDelete, R.id.itemMapThematicChangeCustom}) {
            // Resetting first means the toast checked next can only come from this click.
            ShadowToast.reset();
            assertTrue(shadowOf(activity).clickMenuItem(item));
            assertEquals("Available only in the full version", ShadowToast.getTextOfLatestToast());
        }
        // With no thematic map active yet, the advanced item shows a toast instead of a legend.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemMapThematicAdvanced));
        assertEquals("No thematic map is selected", ShadowToast.getTextOfLatestToast());

        // The thematic sub-menu lists the forest layer's thematic map 1; choosing it makes it the
        // active query, whose green labels of features 1 and 3 replace the layer's own.
        MenuItem thematic = shadowOf(activity).getOptionsMenu().findItem(1);
        assertEquals("Thematic map 1", thematic.getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(1));
        idle();
        // The active query is stored as {layer id, thematic map id}, here layer 6 and map 1.
        assertArrayEquals(new int[]{6, 1}, project.getActiveQueryIds());
        DrawingView view = drawingView(activity);
        assertTrue(labelPixels(view, 4, -36, 0x1B5E20) > 5);
        assertEquals(0, labelPixels(view, 4, -36, Color.BLACK));
        // (64, -36) is checked as well, so the layer's black labels are gone for a second feature,
        // not only for feature 1.
        assertEquals(0, labelPixels(view, 64, -36, Color.BLACK));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemMapThematicAdvanced));
        idle();
        // The legend takes the place of the map container's fragment, so it is looked up by
        // container id.
        ListFragment legend = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameMapContainer);
        assertTrue(legend instanceof MapLegendFragment);
        assertEquals(2, legend.getListAdapter().getCount());
        assertEquals("LESO_c #1", legend.getListAdapter().getItem(0));
        assertEquals("LESO_c #3", legend.getListAdapter().getItem(1));
        // Clicking the first legend row, with a null row view, opens a dialog.
        legend.onListItemClick(legend.getListView(), null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.onBackPressed();
        idle();
        // After back the legend fragment is gone and the map's drawing view is present again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MapLegendFragment"));
        assertNotNull(drawingView(activity));
    }
}
