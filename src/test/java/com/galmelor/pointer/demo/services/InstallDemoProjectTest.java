/*
 * Runs the demo install job directly and checks what it leaves behind: files under filesDir/demo,
 * the "demo_project" preferences, the installed flag, and layers that read back with the right
 * names, colours, features and labels. Each run is framed by a begin and an end local broadcast;
 * the end one carries a boolean "result", which the failure tests expect to be false. setUp resets
 * the provider and the factory and registers the receiver that records both broadcasts. install
 * checks that exactly those two arrive, in order.
 */
package com.galmelor.pointer.demo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galmelor.pointer.demo.data.DemoExtents;
import com.galmelor.pointer.demo.data.DemoProject;
import com.galmelor.pointer.demo.data.DemoStores;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.map.layer.label.text.TextLabelFeature;
import com.galmelor.pointer.lib.project.ProjectManager;

import gis.core.data.label.LabelState;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.geometry.Filter;
import gis.core.geometry.BoundingBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallDemoProjectTest {

    /**
     * These are the layer names getLayers must return after install; they follow the saved id
     * order 5,9,4,8,3,7,2,6,1.
     */
    private static final String[] NAMES_IN_ORDER = {
            "CADASTER_p", "LESO_t", "CADASTER_t", "LESO_s", "CADASTER_s", "LESO_l", "CADASTER_l", "LESO_c", "CADASTER_c"};
    /**
     * The colour expected at each of those positions; the last two have an alpha byte of 0x7F
     * where the others have 0xFF.
     */
    private static final int[] COLORS_IN_ORDER = {
            0xFFC62828, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFF1565C0, 0xFF33691E, 0xFF5D4037, 0x7F558B2F, 0x7F2E7D32};

    private Context context;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DemoStores.reset();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.galmelor.pointer.begin_install");
        filter.addAction("com.galmelor.pointer.end_install");
        // The receiver is registered locally, so intents sent through LocalBroadcastManager reach
        // the list.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private void install() {
        broadcasts.clear();
        // onHandleWork is called on the test thread, so the install finishes before the next line
        // runs.
        Robolectric.buildService(InstallDemoProject.class).create().get().onHandleWork(new Intent());
        // LocalBroadcastManager delivers to receivers through the main looper, so idling here
        // hands them over before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, broadcasts.size());
        assertEquals("com.galmelor.pointer.begin_install", broadcasts.get(0).getAction());
        assertEquals("com.galmelor.pointer.end_install", broadcasts.get(1).getAction());
    }

    private boolean result() {
        // The extra must be present, so the false default on the next line can't hide a missing
        // result.
        assertTrue(broadcasts.get(1).hasExtra("result"));
        return broadcasts.get(1).getBooleanExtra("result", false);
    }

    @Test
    public void installsTheDemoProject() throws Exception {
        install();
        assertTrue(result());

        File root = new File(context.getFilesDir(), "demo");
        assertTrue(new File(root, "demo_data.db").isFile());
        assertTrue(new File(root, "LESO_c/LESO_c.cq").isFile());
        SharedPreferences prefs = context.getSharedPreferences("demo_project", 0);
        // The origin doubles are stored as raw long bits, since SharedPreferences has no double
        // type.
        assertEquals(352000.0, Double.longBitsToDouble(prefs.getLong("rx", 0)), 0);
        assertEquals(4731000.0, Double.longBitsToDouble(prefs.getLong("ry", 0)), 0);
        assertEquals("35T", prefs.getString("cs_zone", null));
        assertEquals("5,9,4,8,3,7,2,6,1", prefs.getString("order", null));
        // Colours are keyed by layer name, while label state and shown labels below are keyed by
        // layer id.
        assertEquals(0xFFEF6C00, prefs.getInt("LESO_t.color", 0));
        assertEquals(LabelState.PRESENT.value, prefs.getInt("6.label_state", -1));
        assertTrue(prefs.getBoolean("6.show_labels", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("demo_project_installed", false));

        DemoProject project = (DemoProject) ProjectManager.getInstance().getStore(context).getProject(1);
        List<LayerSettings> layers = project.getLayers();
        assertEquals(9, layers.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(NAMES_IN_ORDER[i], layers.get(i).getName());
            assertEquals(COLORS_IN_ORDER[i], layers.get(i).getColor());
            BaseLayer layer = project.getLayer(layers.get(i).getId());
            // close runs in finally, so a failed assertion still releases the layer.
            try {
                assertTrue(layer.getFeatureCount() >= 2);
                // Querying the full extent puts every id in the first buffer, so its remaining
                // count equals the feature count; a box far outside gives an empty list, not a
                // list of empty buffers.
                assertEquals(layer.getFeatureCount(), layer.query(layer.getExtent()).get(0).remaining());
                assertEquals(0, layer.query(new BoundingBox(-900, -900, -800, -800)).size());
            } finally {
                layer.close();
            }
        }
        BaseLayer parcels = project.getLayer(1);
        try {
            // Feature 2's first part is a closed ring of five x,y points, with the first point
            // repeated at the end, spanning x -80 to -40 and y -44 to -12.
            assertArrayEquals(new float[]{-80, -44, -40, -44, -40, -12, -80, -12, -80, -44}, parcels.createFeature(2).parts[0], 0);
            assertEquals(Filter.GeometryType.POLYGON, parcels.getGeometryType());
        } finally {
            parcels.close();
        }
        BaseLayer stands = project.getLayer(6);
        try {
            assertTrue(stands.hasLabels());
            // Label 1 of layer 6 sits at (4, -36).
            assertEquals(4f, stands.readLabel(1).x, 0);
            assertEquals(-36f, stands.readLabel(1).y, 0);
        } finally {
            stands.close();
        }
        BaseLayer texts = project.getLayer(4);
        try {
            // Layer 4 holds text labels, and label 2's text is "102".
            assertEquals(FileTypeKind.Type.TEXTLABEL, texts.getFileType());
            assertEquals("102", ((TextLabelFeature) texts.getLabelFeature(2)).text);
        } finally {
            texts.close();
        }
    }

    @Test
    public void aSecondRunSkipsTheInstall() {
        install();
        File data = new File(context.getFilesDir(), "demo/demo_data.db");
        // Deleting the data file between runs shows whether the second run writes again.
        assertTrue(data.delete());

        install();
        assertTrue(result());
        // The second run still reports true, but the file stays gone, so nothing was installed
        // again.
        assertFalse(data.exists());
    }

    @Test
    public void aFailedWriteEndsWithAFalseResult() throws Exception {
        File cache = context.getCacheDir();
        // The cache directory is replaced by a plain file of the same name, so writing under it
        // fails.
        assertTrue(cache.delete() && cache.createNewFile());
        install();
        assertFalse(result());
    }

    @Test
    public void aPackageWithAnotherDigestInstallsNothing() {
        byte[] digest = DemoExtents.get(36);
        // XOR with 1 flips the lowest bit of the first byte; the second XOR in finally puts it
        // back even if install throws.
        digest[0] ^= 1;
        try {
            install();
        } finally {
            digest[0] ^= 1;
        }
        assertFalse(result());
        // After a rejected package the demo folder is empty, no project preference is written and
        // the installed flag is absent.
        assertEquals(0, new File(context.getFilesDir(), "demo").list().length);
        assertTrue(context.getSharedPreferences("demo_project", 0).getAll().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("demo_project_installed"));
    }
}
