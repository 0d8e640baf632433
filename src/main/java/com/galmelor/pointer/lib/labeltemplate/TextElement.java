package com.galmelor.pointer.lib.labeltemplate;

import org.xmlpull.v1.XmlPullParser;

/**
 * A line of text, aligned in the label by its align attribute.
 */
public class TextElement extends LabelElement {
    private final LabelTemplate.Alignment alignment;

    TextElement(XmlPullParser parser) {
        super(parser);
        alignment = LabelTemplate.readAlignment(parser, "align");
    }

    public LabelTemplate.Alignment getAlignment() {
        return alignment;
    }
}
