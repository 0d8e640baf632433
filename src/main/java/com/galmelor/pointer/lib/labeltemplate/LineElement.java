package com.galmelor.pointer.lib.labeltemplate;

import org.xmlpull.v1.XmlPullParser;

/**
 * A horizontal rule across the whole label.
 */
public class LineElement extends LabelElement {
    LineElement(XmlPullParser parser) {
        super(parser);
    }
}
