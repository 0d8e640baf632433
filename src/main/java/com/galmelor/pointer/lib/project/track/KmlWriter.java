/*
 * Streams one track from a points cursor to an XmlSerializer as KML. Each segment's UTM points are
 * turned back into WGS84 in a single given zone, and the listener is told after every point and
 * can stop the walk.
 */
package com.galmelor.pointer.lib.project.track;

import android.database.Cursor;

import com.galmelor.pointer.lib.project.PointTableColumns;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import core.base.geo.Ellipsoid;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Locale;

/**
 * Writes a track as KML 2.2: a Document holding one Folder with one Placemark, whose MultiGeometry
 * has a LineString per track segment (points in cursor order, as longitude,latitude,0).
 */
public final class KmlWriter {

    /**
     * Called after each point that is written.
     */
    public interface ProgressListener {
        /**
         * @return false to stop writing further points
         */
        boolean onProgress(int step, int total);
    }

    private KmlWriter() {
    }

    /**
     * @param style the line colour as KML writes it (aabbggrr hex), or null for the viewer's default
     */
    public static void write(XmlSerializer serializer, Cursor cursor, String name, String description, UtmZone zone,
                             ProgressListener listener, String style) throws IOException {
        final UtmProjection projection = new UtmProjection(Ellipsoid.WGS84);
        final UtmPointInt utmPoint = new UtmPointInt();
        // Every point is unprojected in this one zone, whatever zone it was recorded in.
        utmPoint.zone = zone;
        final double[] wgsPoint = new double[2];
        // This counts every row, including rows without coordinates, so the step number can end
        // below it.
        final int total = cursor.getCount();

        serializer.startTag(null, "kml").attribute(null, "xmlns", "http://www.opengis.net/kml/2.2")
                .startTag(null, "Document");
        text(serializer, "name", name);
        text(serializer, "description", description);
        if (null != style) {
            serializer.startTag(null, "Style").attribute(null, "id", "track").startTag(null, "LineStyle");
            text(serializer, "color", style);
            serializer.endTag(null, "LineStyle").endTag(null, "Style");
        }
        serializer.startTag(null, "Folder");
        text(serializer, "name", name);
        serializer.startTag(null, "Placemark");
        text(serializer, "name", name);
        // This refers to the Style with id "track" written above, and is added only when that
        // Style exists.
        if (null != style) {
            text(serializer, "styleUrl", "#track");
        }
        serializer.startTag(null, "MultiGeometry");
        int index = 0;
        boolean go = true;
        // The cursor should start before its first row, because nextSegment advances with
        // moveToNext before it reads.
        while (go && TrackData.nextSegment(cursor)) {
            final StringBuilder coordinates = new StringBuilder();
            do {
                // A row without coordinates ends this segment. The cursor stays on it, and the
                // next nextSegment call moves past it.
                if (cursor.isNull(PointTableColumns.NORTHING_COLUMN) || cursor.isNull(PointTableColumns.EASTING_COLUMN)) {
                    break;
                }
                utmPoint.northing = cursor.getInt(PointTableColumns.NORTHING_COLUMN);
                utmPoint.easting = cursor.getInt(PointTableColumns.EASTING_COLUMN);
                projection.unproject(utmPoint, wgsPoint);
                if (0 < coordinates.length()) {
                    coordinates.append(' ');
                }
                // KML puts longitude first, so index 1 is written before index 0, e.g.
                // "25.000000,42.500000,0".
                coordinates.append(String.format(Locale.US, "%.6f,%.6f,0", wgsPoint[1], wgsPoint[0]));
                // When this returns false, the points collected so far are still written as a
                // LineString, and the document is then closed.
                go = listener.onProgress(++index, total);
            } while (go && cursor.moveToNext());
            serializer.startTag(null, "LineString");
            text(serializer, "coordinates", coordinates.toString());
            serializer.endTag(null, "LineString");
        }
        serializer.endTag(null, "MultiGeometry").endTag(null, "Placemark").endTag(null, "Folder")
                .endTag(null, "Document").endTag(null, "kml");
    }

    /**
     * A null text is written as an empty element.
     */
    private static void text(XmlSerializer serializer, String tag, String text) throws IOException {
        serializer.startTag(null, tag).text(null == text ? "" : text).endTag(null, tag);
    }
}
