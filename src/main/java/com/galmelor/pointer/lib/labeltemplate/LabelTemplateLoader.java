/*
 * Reads label template definitions from the raw XML resource label_templates with one pull parser
 * created in the constructor. findTemplateIds scans the whole resource and collects the ids of
 * LabelTemplate elements that match a role and a file type tag. loadTemplate scans for one id,
 * hands the parser to LabelTemplate.readFrom to parse it, and caches the result by id. Every call
 * reopens the resource and resets the same shared parser with setInput, so calls on one loader
 * must not overlap.
 */
package com.galmelor.pointer.lib.labeltemplate;

import android.support.v4.util.SparseArrayCompat;

import android.content.Context;

import gis.core.util.tag.TagFactory;
import spatial.store.Query.Condition;
import gis.core.project.ProjectKind;

import com.galmelor.pointer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LabelTemplateLoader {
    /**
     * Passed as the namespace for the role attribute lookup. The other lookups pass null
     * literally.
     */
    protected static final String namespace = null;
    /**
     * Keyed by template id. Only templates whose readFrom returned the requested id are stored, so
     * failed loads are retried on the next call.
     */
    private final SparseArrayCompat<LabelTemplate> cache = new SparseArrayCompat<LabelTemplate>();
    private final Context context;
    private final XmlPullParser parser;

    public LabelTemplateLoader(Context context) {
        this.context = context;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            this.parser = factory.newPullParser();
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
            // Without a parser the loader is unusable, so construction fails instead of leaving
            // the parser field unset.
            throw new IllegalStateException("Could not create xml pull parser. This shouldn't happen.");
        }
    }

    /**
     * A template matches in two ways. If both its role and the requested role are UNKNOWN, it
     * matches at its start tag. Otherwise a nested version element matches when the role matches
     * and TagFactory.create of that element's file type code and version equals filetype. The same
     * id can be added more than once. Returns null when nothing matches or on an I/O failure.
     */
    public int[] findTemplateIds(final long filetype, Condition role) {
        List<Integer> templates = new ArrayList<Integer>();

        InputStream inputStream = null;
        XmlPullParserException error = null;
        String tag;
        // -1 means the parser is outside any LabelTemplate element, so version elements outside a
        // template are ignored.
        Integer templateId = -1;
        Condition currentRole = Condition.UNKNOWN;
        try {
            inputStream = context.getResources().openRawResource(R.raw.label_templates);

            try {
                parser.setInput(inputStream, "UTF-8");
                int event = parser.getEventType();
                while (XmlPullParser.END_DOCUMENT != event) {
                    if (XmlPullParser.START_TAG == event) {
                        tag = parser.getName();
                        if ("LabelTemplate".equals(tag)) {
                            templateId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            currentRole = Condition.parse(parser.getAttributeValue(namespace, "role"));
                            if (Condition.UNKNOWN.equals(currentRole) && Condition.UNKNOWN.equals(role)) {
                                templates.add(templateId);
                            }
                        } else if ("version".equals(tag) && -1 != templateId) {
                            ProjectKind projectKind = ProjectKind.parse(parser.getAttributeValue(null, "filetype"));
                            // The version is read as hexadecimal, for example "1A" gives 26.
                            // Parsing as a long and then casting lets eight-digit values such as
                            // "FFFFFFFF" become -1 instead of overflowing int parsing.
                            int version = (int) Long.parseLong(parser.getAttributeValue(null, "version"), 16);

                            if (role.equals(currentRole) && TagFactory.create(projectKind.code, version) == filetype) {
                                templates.add(templateId);
                            }
                        }
                    } else if (XmlPullParser.END_TAG == event && "LabelTemplate".equals(parser.getName())) {
                        // Leaving a template clears the id and role, so later version elements
                        // cannot be credited to it.
                        templateId = -1;
                        currentRole = Condition.UNKNOWN;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException ex) {
                // A parse error stops the scan but does not discard the ids already collected.
                error = ex;
            }
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                // Returning from finally also makes a failure to close the stream return null,
                // even after a successful scan.
                return null;
            }
        }

        // A parse error keeps the templates found so far.
        if (error != null) {
            error.printStackTrace();
        }

        // An empty result is reported as null, not as an empty array.
        if (templates.size() < 1) {
            return null;
        }

        int[] result = new int[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            result[i] = templates.get(i);
        }

        return result;
    }

    /**
     * Returns the cached template when there is one. Otherwise it scans for the first
     * LabelTemplate element with this id. It returns null if the id is missing, if readFrom
     * reports a different id, or if any exception is thrown while parsing.
     */
    public LabelTemplate loadTemplate(int id) {
        LabelTemplate item = cache.get(id);

        if (item != null) {
            return item;
        }

        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(R.raw.label_templates);

            parser.setInput(inputStream, "UTF-8");
            int event = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != event) {
                if (XmlPullParser.START_TAG == event && "LabelTemplate".equals(parser.getName())) {
                    // A missing or non-numeric id attribute throws NumberFormatException, which is
                    // caught below and ends the search with null.
                    if (Integer.parseInt(parser.getAttributeValue(null, "id")) == id) {
                        item = new LabelTemplate();
                        if (item.readFrom(parser) != id) {
                            return null;
                        }
                        cache.put(id, item);
                        return item;
                    }
                }
                event = parser.next();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * The list has the same length and order as templateIds, and an entry is null wherever
     * loadTemplate failed. templateIds must not be null, so a null result from findTemplateIds has
     * to be checked first.
     */
    public List<LabelTemplate> loadTemplates(int[] templateIds) {
        List<LabelTemplate> templates = new ArrayList<LabelTemplate>(templateIds.length);
        for (int id : templateIds) {
            templates.add(loadTemplate(id));
        }
        return templates;
    }
}
