/*
 * Reads a project.xmc descriptor with a pull parser, all in the constructor, and keeps its fields
 * for the getters. A missing reference leaves refX and refY at 0, and a missing description leaves
 * it null.
 */
package com.galmelor.pointer.lib.project.track;

import android.util.Xml;

import com.galmelor.pointer.lib.projections.utm.UtmZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A project descriptor (project.xmc), an XML file:
 * <pre>
 * &lt;project tag="long" ekatte="int" zone="35T"&gt;
 *     &lt;reference x="easting" y="northing"/&gt;
 *     &lt;description&gt;text&lt;/description&gt;
 * &lt;/project&gt;
 * </pre>
 */
public class ProjectInfo {

    private long tag;
    private int ekatte;
    private UtmZone zone;
    private double refX;
    private double refY;
    private String description;

    public ProjectInfo(File file) throws IOException, XmlPullParserException {
        final InputStream input = new FileInputStream(file);
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            // Skips the XML declaration and whitespace to reach the root element.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "project");
            // If the attribute is missing, null reaches parseLong, which throws
            // NumberFormatException.
            tag = Long.parseLong(parser.getAttributeValue(null, "tag"));
            ekatte = Integer.parseInt(parser.getAttributeValue(null, "ekatte"));
            // An invalid zone text throws IllegalArgumentException.
            zone = new UtmZone(parser.getAttributeValue(null, "zone"));
            // The loop ends when nextTag reaches project's end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("reference".equals(parser.getName())) {
                    refX = Double.parseDouble(parser.getAttributeValue(null, "x"));
                    refY = Double.parseDouble(parser.getAttributeValue(null, "y"));
                    // This moves onto reference's end tag, so reference must have no content.
                    parser.nextTag();
                } else if ("description".equals(parser.getName())) {
                    // nextText leaves the parser on description's end tag, ready for the next
                    // nextTag.
                    description = parser.nextText();
                } else {
                    throw new XmlPullParserException("Unexpected element " + parser.getName());
                }
            }
        } finally {
            // The stream is closed in finally, so a parse failure also closes it.
            input.close();
        }
    }

    public long getTag() {
        return tag;
    }

    public double getRefX() {
        return refX;
    }

    public double getRefY() {
        return refY;
    }

    public int getEkatte() {
        return ekatte;
    }

    public String getDescription() {
        return description;
    }

    public UtmZone getZone() {
        return zone;
    }
}
