/*
 * Checks DemoProject against its SharedPreferences file "demo_project": layer order with and
 * without a saved order, saving a swap, the title, per-layer label settings, the tables cursor's
 * bounds and closing the database. setUp resets the provider and the factory before each test, so
 * a provider left by an earlier test doesn't leak in. The tests write preferences directly to set
 * up a case, and they build new DemoProject objects to show that what was saved is read back.
 */
package com.galmelor.pointer.demo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;

import gis.core.data.label.LabelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DemoProjectTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The reset must come before any provider call, so that provider() gets a fresh
        // DemoProjectProvider from the demo factory.
        DemoStores.reset();
        prefs = context.getSharedPreferences("demo_project", 0);
    }

    /**
     * The cast holds because reset installed the demo factory.
     */
    private DemoProjectProvider provider() {
        return (DemoProjectProvider) ProjectManager.getInstance().getStore(context);
    }

    private static List<Integer> ids(DemoProject project) {
        List<Integer> ids = new ArrayList<>();
        for (LayerSettings layer : project.getLayers()) {
            ids.add(layer.getId());
        }
        return ids;
    }

    @Test
    public void withoutASavedOrderLayersRunFromTheLastId() {
        // With no "order" key, the nine layers come back from id 9 down to 1.
        assertEquals("[9, 8, 7, 6, 5, 4, 3, 2, 1]", ids(new DemoProject(provider(), "demo_project")).toString());
    }

    @Test
    public void theSavedOrderSkipsUnknownAndMalformedIds() {
        // In "3,x,42,1", x is not a number and 42 is not a layer id, so only 3 and 1 remain, in
        // the saved order.
        prefs.edit().putString("order", "3,x,42,1").commit();
        assertEquals("[3, 1]", ids(new DemoProject(provider(), "demo_project")).toString());
    }

    @Test
    public void swappedLayersAreSavedForTheNextLoad() {
        // Swapping positions 0 and 8 of [9..1] exchanges the ends, giving 1,8,7,6,5,4,3,2,9; this
        // is written as a comma list and read back by a new project.
        new DemoProject(provider(), "demo_project").swapLayers(0, 8);
        assertEquals("1,8,7,6,5,4,3,2,9", prefs.getString("order", null));
        assertEquals("[1, 8, 7, 6, 5, 4, 3, 2, 9]", ids(new DemoProject(provider(), "demo_project")).toString());
    }

    @Test
    public void theCurrentProjectShowsOnceInitialized() {
        Project project = provider().getProject(1);
        // While the project is not initialized, setCurrent is accepted but getCurrent answers
        // null; once it is initialized, the same instance comes back.
        Project.setInitialized(false);
        Project.setCurrent(project);
        assertNull(Project.getCurrent());
        Project.setInitialized(true);
        assertSame(project, Project.getCurrent());
        assertEquals(1, project.getProjectId());
    }

    @Test
    public void theTitleIsTheStoredDescription() {
        // With no stored description the title is "demo"; after the preference changes, reload
        // makes the provider pick up "Village".
        assertEquals("demo", provider().getProject(1).getTitle());
        prefs.edit().putString("description", "Village").commit();
        provider().reload();
        assertEquals("Village", provider().getProjectTitle(1));
    }

    @Test
    public void labelStateAndShownLabelsAreKeptPerLayer() {
        Project project = provider().getProject(1);
        // Label state is stored as its int value under "<id>.label_state"; 42 is not a layer, so
        // nothing is stored for it.
        project.setLabelState(6, LabelState.PRESENT);
        project.setLabelState(42, LabelState.PRESENT);
        project.setShowLabels(6, true);
        assertEquals(LabelState.PRESENT.value, prefs.getInt("6.label_state", -1));
        assertFalse(prefs.contains("42.label_state"));
        assertTrue(project.isShowLabels(6));
        assertFalse(project.isShowLabels(1));
        // A new project reads the state back, and a layer that was never set reads NOT_PRESENT.
        Project reloaded = new DemoProject(provider(), "demo_project");
        assertEquals(LabelState.PRESENT, reloaded.getLabelState(6));
        assertEquals(LabelState.NOT_PRESENT, reloaded.getLabelState(1));
    }

    @Test
    public void theTablesCursorHasNoRowAtItsCount() {
        Cursor tables = provider().getProject(1).getTablesCursor();
        // The last valid position is count - 1; moving to count must fail rather than land on a
        // row that isn't there.
        assertTrue(tables.moveToPosition(tables.getCount() - 1));
        assertFalse(tables.moveToPosition(tables.getCount()));
    }

    @Test
    public void closingTheProjectClosesItsDatabase() {
        Project project = provider().getProject(1);
        SQLiteDatabase database = project.getDatabase();
        // release closes the database the project handed out.
        provider().release();
        assertFalse(database.isOpen());
    }
}
