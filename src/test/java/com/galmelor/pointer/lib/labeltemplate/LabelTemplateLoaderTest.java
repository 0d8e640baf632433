/*
 * Checks LabelTemplateLoader against the application's templates: which template ids match a table
 * tag and a layer role, and how a template loads. Loading gives the layout values and the
 * elements, the same object for a repeated id, and null for an unknown one. A loaded template's
 * buildColumnList quotes column names and refuses some lists.
 */
package com.galmelor.pointer.lib.labeltemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import base.common.geo.label.errors.TemplateException;
import gis.core.project.ProjectKind;
import gis.core.util.tag.TagFactory;
import spatial.store.Query.Condition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabelTemplateLoaderTest {
    private final LabelTemplateLoader loader = new LabelTemplateLoader(RuntimeEnvironment.getApplication());

    @Test
    public void templatesMatchRoleAndTableTag() {
        // The tag is built from the project kind's code and a table number, which is the shape the
        // templates are matched against.
        long demoTag = TagFactory.create(ProjectKind.ZEM.code, 0x30003);
        assertArrayEquals(new int[] {1}, loader.findTemplateIds(demoTag, Condition.CADASTER));
        // Several templates can match one role and tag; they come back in id order.
        assertArrayEquals(new int[] {2, 3}, loader.findTemplateIds(demoTag, Condition.LESO));
        // A template without a role serves only layers without one, whatever their tag.
        assertArrayEquals(new int[] {4}, loader.findTemplateIds(demoTag, Condition.UNKNOWN));
        assertArrayEquals(new int[] {4}, loader.findTemplateIds(7L, Condition.UNKNOWN));
        // When no template matches, the result is null, not an empty array.
        assertNull(loader.findTemplateIds(TagFactory.create(ProjectKind.ZEM.code, 0x30004), Condition.LESO));
    }

    @Test
    public void loadsTemplateLayoutOnceAndMissesUnknownIds() throws Exception {
        LabelTemplate template = loader.loadTemplate(2);
        assertEquals(40f, template.getHeight(), 0f);
        assertEquals(2f, template.getPadding(), 0f);
        assertEquals(20f, template.getBaseline(), 0f);
        assertEquals(LabelTemplate.Alignment.CENTER, template.getAlignment());
        assertEquals(3, template.getElementCount());
        assertTrue(template.getElement(1) instanceof LineElement);
        assertEquals(LabelTemplate.Alignment.CENTER, ((TextElement) template.getElement(2)).getAlignment());
        assertEquals(20f, template.getElement(2).getY(), 0f);
        // A second load of the same id returns the cached object, not a fresh parse.
        assertSame(template, loader.loadTemplate(2));
        assertEquals(1, loader.loadTemplates(new int[] {4}).get(0).getElementCount());
        // An unknown id gives null instead of an exception.
        assertNull(loader.loadTemplate(99));

        // Each name is wrapped in double quotes and the names are joined by ", ".
        assertEquals("\"area\", \"name\"", template.buildColumnList(new String[] {"area", "name"}));
        // Both a list of three names and a single name holding a double quote must raise
        // TemplateException.
        for (String[] columns : new String[][] {{"a", "b", "c"}, {"a\" FROM x --"}}) {
            try {
                template.buildColumnList(columns);
                fail();
            } catch (TemplateException expected) {
            }
        }
    }
}
