/*
 * Exercises the layers list, opened from the map's menu, on an installed demo project: row
 * contents, hiding a layer, the look of the visibility box, moving rows and the menu items. Each
 * test installs the project, opens the map through MapScreenTest.openMap and finds the list inside
 * the fragment tagged "LayersFragment". Lasting effects are checked through DemoMap.open(false),
 * which rebuilds the project from what was stored without installing again.
 */
package com.galmelor.pointer.demo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.ui.fragments.LayersFragment;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.galmelor.pointer.demo.ui.DemoMap.idle;
import static com.galmelor.pointer.demo.ui.DemoMap.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersScreenTest {

    private MapActivity activity;
    private ListView list;

    @Before
    public void openLayers() throws Exception {
        DemoMap.open(true);
        activity = MapScreenTest.openMap();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemMapLayers));
        idle();
        // The list comes from the fragment the menu item added, found by its tag.
        list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("LayersFragment")).getListView();
    }

    /**
     * Builds a fresh row through the adapter with no view to reuse, so it shows the adapter's data
     * even for a row the list has not laid out.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(Project project) {
        List<String> names = new ArrayList<>();
        for (LayerSettings layer : ((com.galmelor.pointer.demo.data.DemoProject) project).getLayers()) {
            names.add(layer.getName());
        }
        return names;
    }

    @Test
    public void listsTheLayersAndHidesAnUncheckedOneOnTheMapForGood() throws Exception {
        assertEquals("Layers: demo", activity.getTitle().toString());
        assertEquals(9, list.getAdapter().getCount());
        // Row 0 is the first layer in saved order, CADASTER_p, shown with its geometry type and
        // role.
        assertEquals("CADASTER_p", ((TextView) row(0).findViewById(R.id.textViewLayerItemName)).getText().toString());
        assertEquals("POINT, CADASTER", ((TextView) row(0).findViewById(R.id.textViewLayerItemFeatureType)).getText().toString());
        // Row 8 is CADASTER_c, layer id 1, the last in the list.
        View hidden = row(8);
        CheckBox visible = (CheckBox) hidden.findViewById(R.id.checkBoxLayerItemVisible);
        assertTrue(visible.isChecked());
        visible.performClick();
        // The row, scrolled out of sight, comes back for the first layer, which is shown.
        list.getAdapter().getView(0, hidden, list);

        // Back returns from the layers list to the map.
        activity.onBackPressed();
        idle();
        assertEquals("Map: demo", activity.getTitle().toString());
        // The same map state is set on the view and used to turn the map point (-52, -36) into
        // screen coordinates.
        MapScreenTest.drawingView(activity).setMapState(new float[]{-60, -12, 0.025f});
        float[] parcel = MapScreenTest.screen(MapScreenTest.drawingView(activity), new float[]{-60, -12, 0.025f}, -52, -36);
        // That point lies inside feature 2 of layer 1, whose ring spans x -80 to -40 and y -44 to
        // -12; because the layer is hidden, the tap selects no feature.
        touch(MapScreenTest.drawingView(activity), parcel);
        ListFragment features = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectedFeatures");
        assertEquals(0, features.getListAdapter().getCount());
        // A project rebuilt from storage still has layer 1 hidden.
        assertFalse(DemoMap.open(false).getLayerSettings(1).isVisible());
    }

    /**
     * The pixels of the row's visibility box that stand out from the row's background.
     */
    private static int boxPixels(View row) {
        View box = row.findViewById(R.id.checkBoxLayerItemVisible);
        // The box's tick animation ends at once, as it has after a moment on the device.
        box.jumpDrawablesToCurrentState();
        Bitmap bitmap = MapScreenTest.draw(row);
        // Pixel (1, 1) is taken as the row's background.
        int background = bitmap.getPixel(1, 1);
        int count = 0;
        for (int x = box.getLeft(); x < box.getRight(); x++) {
            for (int y = box.getTop(); y < box.getBottom(); y++) {
                // A pixel counts when its red, green and blue differences from the background add
                // up to more than 60.
                count += DemoMap.distance(bitmap.getPixel(x, y), background) > 60 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void theCheckedRowsBoxShowsTickedAndUnticked() {
        // Clicking row 0 checks it, which shows as the activated state.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();
        assertTrue(list.getChildAt(0).isActivated());
        int ticked = boxPixels(list.getChildAt(0));
        // Unticks the checked row's box.
        list.getChildAt(0).findViewById(R.id.checkBoxLayerItemVisible).performClick();
        idle();
        int unticked = boxPixels(list.getChildAt(0));
        // A filled box, then its outline alone.
        assertTrue(ticked + " / " + unticked, unticked > 50 && ticked > 2 * unticked);
    }

    @Test
    public void movesReorderTheLayersForGoodWithinTheListsEnds() throws Exception {
        // The first row can't move up and the last row can't move down.
        assertFalse(row(0).findViewById(R.id.imageButtonLayerItemAbove).isEnabled());
        assertTrue(row(0).findViewById(R.id.imageButtonLayerItemBellow).isEnabled());
        assertTrue(row(8).findViewById(R.id.imageButtonLayerItemAbove).isEnabled());
        assertFalse(row(8).findViewById(R.id.imageButtonLayerItemBellow).isEnabled());

        // Moving row 0 down swaps it with row 1, and the checked position follows it to 1.
        row(0).findViewById(R.id.imageButtonLayerItemBellow).performClick();
        idle();
        assertEquals(1, list.getCheckedItemPosition());
        // Moving row 8 up swaps it with row 7 and checks 7, so the order becomes LESO_t,
        // CADASTER_p, ..., CADASTER_c, LESO_c.
        row(8).findViewById(R.id.imageButtonLayerItemAbove).performClick();
        idle();
        assertEquals(7, list.getCheckedItemPosition());
        // The order is read back through a rebuilt project, which shows it was saved.
        List<String> order = names(DemoMap.open(false));
        assertEquals("CADASTER_p", order.get(1));
        assertEquals("CADASTER_c", order.get(7));
        assertEquals("LESO_c", order.get(8));
        // The map draws the list from its end: LESO_c now first, under the others.
        assertEquals("LESO_c", Project.getCurrent().getVisibleLayers().get(0).getName());
    }

    @Test
    public void propertiesOpenOnlyForTheCheckedRowAndLayerFilesAreFullVersionOnly() {
        // With no row checked, Layer properties starts nothing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemLayerProperties));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (int item : new int[]{R.id.itemImportLayer, R.id.itemDeleteLayer}) {
            // Reset so that the latest toast belongs to this click.
            ShadowToast.reset();
            assertTrue(shadowOf(activity).clickMenuItem(item));
            assertEquals("Available only in the full version", ShadowToast.getTextOfLatestToast());
        }

        // Row 7 is LESO_c, layer id 6, which the started intent must carry.
        list.performItemClick(row(7), 7, list.getAdapter().getItemId(7));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itemLayerProperties));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LayerPropertiesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(6, started.getIntExtra("com.galmelor.pointer.layer_id", -1));
    }
}
