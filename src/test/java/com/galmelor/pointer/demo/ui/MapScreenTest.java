package com.galmelor.pointer.demo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.ListFragment;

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
import java.nio.file.Files;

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

    private Project project;

    @Before
    public void setUp() throws Exception {
        project = DemoMap.open(true);
    }

    static MapActivity openMap() {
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
        float ppu = state[2] * Math.min(view.getWidth(), view.getHeight()) / 2;
        return new float[]{view.getWidth() / 2f + (x - state[0]) * ppu, view.getHeight() / 2f - (y - state[1]) * ppu};
    }

    @Test
    public void mapShowsTheProjectsLayersInTheirColours() throws Exception {
        MapActivity activity = openMap();
        assertEquals("Map: demo", activity.getTitle().toString());
        DrawingView view = drawingView(activity);
        float[] state = {300, 100, 0.005f};
        view.setMapState(state);

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        FileOutputStream png = new FileOutputStream("target/map_screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // Parcel 2 of CADASTER_c (green 0x2E7D32) and forest block 1 of LESO_c (0x558B2F), both
        // half transparent over white.
        assertColour(0x7F2E7D32, bitmap, screen(view, state, 170, 20));
        assertColour(0x7F558B2F, bitmap, screen(view, state, 400, 30));
        assertEquals(Color.WHITE, bitmap.getPixel((int) screen(view, state, 250, 200)[0], (int) screen(view, state, 250, 200)[1]));
    }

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
        assertEquals(MapActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        Project.setCurrent(null);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("Map: demo", activity.getTitle().toString());
    }

    @Test
    public void panAndZoomAreSavedToTheProjectAndRestoredOnTheNextOpening() throws Exception {
        MapActivity activity = openMap();
        DrawingView view = drawingView(activity);
        view.setMapState(new float[]{100, 80, 0.01f});
        touch(view, 100, 100, 140, 100, 160, 120);
        float[] panned = view.getMapState();
        assertTrue(panned[0] < 100 && panned[1] > 80);
        assertArrayEquals(panned, project.getMapState(), 0);

        DemoMap.open(false);
        assertArrayEquals(panned, drawingView(openMap()).getMapState(), 0);
    }

    @Test
    public void aTapListsTheFeaturesUnderItAndEmptyGroundNone() {
        MapActivity activity = openMap();
        DrawingView view = drawingView(activity);
        float[] state = {150, 80, 0.01f};
        view.setMapState(state);
        touch(view, screen(view, state, 170, 20));
        ListFragment features = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectedFeatures");
        assertEquals(1, features.getListAdapter().getCount());
        assertEquals("CADASTER_c #2", features.getListAdapter().getItem(0).toString());
        // Editing a feature is for the full version.
        ((SelectedFeaturesFragment) features).onItemLongClick(null, null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        touch(view, screen(view, state, 250, 200));
        assertEquals(0, features.getListAdapter().getCount());
    }

    @Test
    public void fullVersionItemsToastAndTheLegendNeedsAThematicMap() throws Exception {
        // Thematic map 1 of the forest layer, made from the layer's own labels.
        File forest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "demo/LESO_c");
        Files.copy(new File(forest, "LESO_c.cq").toPath(), new File(forest, "LESO_c1.cq").toPath());
        MapActivity activity = openMap();
        for (int item : new int[]{R.id.itemMapGps, R.id.itemMapManageTracks, R.id.itemImportTable,
                R.id.itemTablesDelete, R.id.itemMapThematicChangeCustom}) {
            ShadowToast.reset();
            assertTrue(shadowOf(activity).clickMenuItem(item));
            assertEquals("Available only in the full version", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemMapThematicAdvanced));
        assertEquals("No thematic map is selected", ShadowToast.getTextOfLatestToast());

        // The thematic sub-menu's item 1 makes it the active query.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertArrayEquals(new int[]{6, 1}, project.getActiveQueryIds());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemMapThematicAdvanced));
        idle();
        ListFragment legend = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameMapContainer);
        assertTrue(legend instanceof MapLegendFragment);
        assertEquals(3, legend.getListAdapter().getCount());
        assertEquals("LESO_c #1", legend.getListAdapter().getItem(0));
        legend.onListItemClick(legend.getListView(), null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MapLegendFragment"));
        assertNotNull(drawingView(activity));
    }
}
