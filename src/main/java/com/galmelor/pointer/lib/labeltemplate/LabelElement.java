package com.galmelor.pointer.lib.labeltemplate;

import android.graphics.Color;

import org.xmlpull.v1.XmlPullParser;

/**
 * One element of a label template. Attributes: y (from the top of the padded area), color
 * (default black), size (text size, default 12), width (line width, default 1), bold.
 */
public abstract class LabelElement {
    private final float y;
    final int color;
    final float size;
    final float width;
    final boolean bold;

    LabelElement(XmlPullParser parser) {
        y = LabelTemplate.readFloat(parser, "y", 0);
        String value = parser.getAttributeValue(null, "color");
        color = value == null ? Color.BLACK : Color.parseColor(value);
        size = LabelTemplate.readFloat(parser, "size", 12);
        width = LabelTemplate.readFloat(parser, "width", 1);
        bold = Boolean.parseBoolean(parser.getAttributeValue(null, "bold"));
    }

    public float getY() {
        return y;
    }
}
