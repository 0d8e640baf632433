/*
 * Runs GenerateLabelsService on layer 6 of the freshly installed demo project. It checks the
 * notification the service posts, the layer's label state and show-labels flag, and the label
 * records it writes to the layer's label store. installDemo resets the demo stores and runs
 * InstallDemoProject's onHandleWork through reflection, with access forced, since that method is
 * called here from another package. generate builds the intent from the extras the service reads,
 * runs onHandleWork synchronously, and returns whatever notification was posted under the
 * service's tag and the layer id.
 */
package com.galmelor.pointer.lib.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.galmelor.pointer.demo.data.DemoStores;
import com.galmelor.pointer.demo.services.InstallDemoProject;
import com.galmelor.pointer.lib.map.label.LabelData;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;

import gis.core.data.label.LabelState;
import gis.core.data.store.file.FileHandle;
import gis.core.data.store.file.StoreException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenerateLabelsServiceTest {
    private Context context;
    private Project project;
    private File labels;

    @Before
    public void installDemo() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DemoStores.reset();
        Method install = InstallDemoProject.class.getDeclaredMethod("onHandleWork", Intent.class);
        install.setAccessible(true);
        install.invoke(Robolectric.buildService(InstallDemoProject.class).create().get(), new Intent());
        project = ProjectManager.getInstance().getStore(context).getProject(1);
        // Kept for the unknown-template test, which compares this file's bytes before and after a
        // run.
        labels = new File(project.getPath(), "LESO_c/LESO_c.cq");
    }

    private Notification generate(int templateId, String secondDefault) {
        // Label columns x and y both take their text from the name column. x has no default value
        // and y gets secondDefault, which may be null.
        Intent intent = new Intent().putExtra("com.galmelor.pointer.project_id", 1)
                .putExtra("com.galmelor.pointer.layer_id", 6)
                .putExtra("com.galmelor.pointer.selected_template", templateId)
                .putExtra("com.galmelor.pointer.columns", new String[] {"x", "y"})
                .putExtra("com.galmelor.pointer.database_columns", new String[] {"name", "name"})
                .putExtra("com.galmelor.pointer.default_values", new String[] {null, secondDefault});
        Robolectric.buildService(GenerateLabelsService.class).create().get().onHandleWork(intent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the tag GenerateLabelsService and id 6, the layer id. It is null when the
        // service posted nothing.
        return shadowOf(manager).getNotification("GenerateLabelsService", 6);
    }

    @Test
    public void labelsEachFeatureWithTextAtItsPosition() throws Exception {
        SQLiteDatabase data = SQLiteDatabase.openDatabase(project.getPath() + "/demo_data.db", null, 0);
        // Blanking feature 2's name gives it empty text, and the loop below expects no label
        // record for id 2.
        data.execSQL("UPDATE LESO_c_data SET name = '' WHERE _id = 2");
        data.close();
        // Clearing the state and hiding labels first lets the assertions after the run show that
        // the service switched both on.
        project.setLabelState(6, LabelState.NOT_PRESENT);
        project.setShowLabels(6, false);

        assertEquals("Done", generate(2, "spruce").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LabelState.PRESENT, project.getLayerSettings(6).getLabelState());
        assertTrue(project.isShowLabels(6));

        FileHandle file = FileHandle.open(project.getPath() + "/LESO_c/LESO_c");
        // Template 2: 40 high, centred on the anchor, which is 20 from the top; the reference
        // point (352000, 4731000) is taken off the table's positions.
        float[][] anchors = {{4, -36}, null, {38, 30}};
        // Label record ids follow the feature ids 1 to 3.
        for (int id = 1; id <= 3; id++) {
            if (anchors[id - 1] == null) {
                try {
                    // Reading a missing record throws StoreException, so reaching fail means a
                    // label was stored for the empty text.
                    file.getBuffer(id);
                    fail("label for an empty text");
                } catch (StoreException expected) {
                }
                continue;
            }
            LabelData label = new LabelData(file.getBuffer(id));
            assertEquals(40, label.height);
            assertTrue(label.width > 0);
            assertArrayEquals(anchors[id - 1], new float[] {label.x, label.y}, 0f);
            // The offsets put the anchor at the label's horizontal middle and 20 below its top
            // edge: offsetX is half the width negated and offsetY is −20.
            assertArrayEquals(new float[] {-label.width / 2f, -20f}, new float[] {label.offsetX, label.offsetY}, 0f);
            int painted = 0;
            // Starting at 3 and stepping by 4 reads the fourth byte of each four-byte pixel,
            // counting those that are not zero.
            for (int i = 3; i < label.pixels.limit(); i += 4) {
                painted += label.pixels.get(i) != 0 ? 1 : 0;
            }
            // More than twice the width means more than two rows' worth of pixels carry paint.
            assertTrue("text and rule drawn", painted > 2 * label.width);
        }
        file.close();
    }

    @Test
    public void aTemplateWithFewerTextsThanColumnsFails() {
        // Template 3 has one text element, for two database columns.
        assertEquals("Failed", generate(3, null).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A failed run leaves the state NOT_PRESENT, though the installed demo starts with labels
        // present, as the last test shows.
        assertEquals(LabelState.NOT_PRESENT, project.getLayerSettings(6).getLabelState());
    }

    @Test
    public void unknownTemplateWritesNothing() throws Exception {
        byte[] before = Files.readAllBytes(labels.toPath());
        // An unknown template posts no notification at all. The label file's bytes and the PRESENT
        // state stay as installed.
        assertNull(generate(99, "spruce"));
        assertArrayEquals(before, Files.readAllBytes(labels.toPath()));
        assertEquals(LabelState.PRESENT, project.getLayerSettings(6).getLabelState());
    }
}
