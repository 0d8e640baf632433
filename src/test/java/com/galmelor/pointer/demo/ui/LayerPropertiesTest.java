/*
 * Opens LayerPropertiesActivity for a layer of the freshly installed demo project. It checks what
 * the screen shows and that a picked colour reaches the swatch, the stored setting and the layer
 * object. Each test installs anew through DemoMap.open and then marks the project initialized,
 * since getCurrent answers null until then.
 */
package com.galmelor.pointer.demo.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.project.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.galmelor.pointer.demo.ui.DemoMap.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayerPropertiesTest {

    private Project project;

    @Before
    public void setUp() throws Exception {
        project = DemoMap.open(true);
        // As the map screen, from which the properties open, does.
        Project.setInitialized(true);
    }

    private static LayerPropertiesActivity open(int layerId) {
        // The layer is chosen only by the int extra under this key.
        Intent intent = new Intent().putExtra("com.galmelor.pointer.layer_id", layerId);
        LayerPropertiesActivity activity = Robolectric.buildActivity(LayerPropertiesActivity.class, intent).setup().get();
        // Lets the work the activity posted run before its views are read.
        idle();
        return activity;
    }

    private static String text(LayerPropertiesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void polygonLayerShowsItsPropertiesAndTakesANewColour() {
        // Layer 6 is LESO_c, a polygon layer whose labels install set as present and shown, so
        // both label controls appear.
        LayerPropertiesActivity activity = open(6);
        assertEquals("Layer properties: demo", activity.getTitle().toString());
        assertEquals("LESO_c", text(activity, R.id.textViewLayerName));
        assertEquals("Role: LESO", text(activity, R.id.textViewLayerRole));
        assertEquals("Data table: present", text(activity, R.id.textViewLayerTable));
        assertTrue(((CompoundButton) activity.findViewById(R.id.checkBoxLayerVisible)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.checkBoxLayerLabels)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLayerLabels).getVisibility());
        assertEquals("Labels: present", text(activity, R.id.buttonLabelState));
        View colour = activity.findViewById(R.id.viewLayerColor);
        // The swatch starts with the colour install saved for LESO_c.
        assertEquals(0x7F558B2F, ((ColorDrawable) colour.getBackground()).getColor());

        colour.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry of the colour dialog's list.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0xB0FF0000, ((ColorDrawable) colour.getBackground()).getColor());
        // The new colour is in the stored settings as well as on the swatch.
        assertEquals(0xB0FF0000, project.getLayerColor(6));
        // The layer object is updated too; its first two colour components read 1 and 0.
        float[] drawn = project.getLayer(6).getColor();
        assertEquals(1f, drawn[0], 0.01f);
        assertEquals(0f, drawn[1], 0.01f);
    }

    @Test
    public void pointLayerHidesLabelControlsAndLoadsItsFeatures() {
        // Layer 5 is CADASTER_p, a point layer, so the label controls are gone; the count text
        // shows that its three features were read.
        LayerPropertiesActivity activity = open(5);
        assertEquals("CADASTER_p", text(activity, R.id.textViewLayerName));
        assertEquals(View.GONE, activity.findViewById(R.id.checkBoxLayerLabels).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutLayerLabels).getVisibility());
        assertTrue(text(activity, R.id.textViewLayerFeatures).startsWith("3 features"));
    }
}
