package com.galmelor.pointer.lib.labeltemplate;

import base.common.geo.label.errors.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The layout of a label bitmap, read from a {@code <LabelTemplate>} element: its {@code <text>} and
 * {@code <line>} elements in drawing order. Sizes and positions are in bitmap pixels.
 */
public class LabelTemplate {
    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private float height;
    private float padding;
    private float baseline;
    private Alignment alignment;
    private final List<LabelElement> elements = new ArrayList<LabelElement>();

    /**
     * Reads the template whose start tag the parser is on, up to its end tag, and returns its id.
     * Attributes: id, height (0 or less: the text decides), padding, baseline (the anchor's
     * distance from the bitmap's top), alignment (of the bitmap on its anchor).
     */
    public int readFrom(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
        height = readFloat(parser, "height", 0);
        padding = readFloat(parser, "padding", 0);
        baseline = readFloat(parser, "baseline", 0);
        alignment = readAlignment(parser, "alignment");
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
            if (event == XmlPullParser.START_TAG) {
                if ("text".equals(parser.getName())) {
                    elements.add(new TextElement(parser));
                } else if ("line".equals(parser.getName())) {
                    elements.add(new LineElement(parser));
                }
            }
        }
        return id;
    }

    static float readFloat(XmlPullParser parser, String name, float absent) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? absent : Float.parseFloat(value);
    }

    static Alignment readAlignment(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? Alignment.LEFT : Alignment.valueOf(value);
    }

    public float getHeight() {
        return height;
    }

    public float getPadding() {
        return padding;
    }

    public float getBaseline() {
        return baseline;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public int getElementCount() {
        return elements.size();
    }

    public LabelElement getElement(int index) {
        return elements.get(index);
    }

    /**
     * The select list for the database columns of the text elements, each quoted as an SQL
     * identifier. More columns than text elements, or a name that cannot be quoted, is refused.
     */
    public String buildColumnList(String[] columns) throws TemplateException {
        int texts = 0;
        for (LabelElement element : elements) {
            if (element instanceof TextElement) {
                texts++;
            }
        }
        if (columns.length > texts) {
            throw new TemplateException(columns.length + " columns for " + texts + " text elements");
        }
        StringBuilder list = new StringBuilder();
        for (String column : columns) {
            if (column == null || column.isEmpty() || column.indexOf('"') >= 0) {
                throw new TemplateException("Invalid column name: " + column);
            }
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append('"').append(column).append('"');
        }
        return list.toString();
    }
}
