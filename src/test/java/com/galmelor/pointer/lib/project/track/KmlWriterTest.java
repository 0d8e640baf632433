/*
 * Runs KmlWriter.write over a three-point track held in a MatrixCursor and checks the KML text it
 * writes through an XmlSerializer. The expected coordinates come from unprojecting the same UTM
 * points with UtmProjection, so the assertions check point order and text layout against the
 * writer rather than fixed numbers. A ProgressListener either records each step or refuses. The
 * second test checks that a refusal stops the points after the first while the output still ends
 * with the closing Document and kml tags.
 */
package com.galmelor.pointer.lib.project.track;

import android.database.MatrixCursor;
import android.util.Xml;

import com.galmelor.pointer.lib.project.PointTableColumns;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import core.base.geo.Ellipsoid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KmlWriterTest {
    private static final UtmZone ZONE = new UtmZone("35T");
    /**
     * Each pair is northing then easting in zone 35T, the order that track() and coordinates()
     * both index them by.
     */
    private static final int[][] POINTS = {{4730000, 310000}, {4730100, 310050}, {4730200, 310120}};

    private static MatrixCursor track() {
        // The array is sized to the largest of the three point-table column indexes plus one, so
        // each value can be placed at its own index. The other columns keep placeholder names and
        // null values.
        String[] columns = new String[Math.max(PointTableColumns.TIME_COLUMN,
                Math.max(PointTableColumns.NORTHING_COLUMN, PointTableColumns.EASTING_COLUMN)) + 1];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = "c" + i;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int[] point : POINTS) {
            Object[] row = new Object[columns.length];
            row[PointTableColumns.NORTHING_COLUMN] = point[0];
            row[PointTableColumns.EASTING_COLUMN] = point[1];
            // Every row gets time 0; no assertion looks at time.
            row[PointTableColumns.TIME_COLUMN] = 0L;
            cursor.addRow(row);
        }
        return cursor;
    }

    private static String coordinates(int[] point) {
        UtmPointInt utm = new UtmPointInt();
        utm.zone = ZONE;
        utm.northing = point[0];
        utm.easting = point[1];
        // Null as the second argument lets unproject allocate the result array.
        double[] wgs = new UtmProjection(Ellipsoid.WGS84).unproject(utm, null);
        // unproject returns latitude first, so the string swaps to longitude,latitude order with a
        // 0 altitude. Locale.US keeps a dot as the decimal separator whatever the default locale
        // is.
        return String.format(Locale.US, "%.6f,%.6f,0", wgs[1], wgs[0]);
    }

    /**
     * The document is started before write and ended after it, so write only has to emit its own
     * elements into an open serializer.
     */
    private static String write(KmlWriter.ProgressListener listener) throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        serializer.startDocument("UTF-8", false);
        // The same ZONE is passed so the writer unprojects the cursor's points in the zone that
        // coordinates() uses. The last argument is passed through as given.
        KmlWriter.write(serializer, track(), "TRACK_7", "Created here", ZONE, listener, "ff0000ff");
        serializer.endDocument();
        return out.toString();
    }

    @Test
    public void writesPlacemarkWithTrackPointsInOrderReportingProgress() throws Exception {
        final List<Integer> steps = new ArrayList<Integer>();
        String kml = write(new KmlWriter.ProgressListener() {
            @Override
            public boolean onProgress(int step, int total) {
                // total is the point count on every call, not a count of the remaining points.
                assertEquals(POINTS.length, total);
                steps.add(step);
                return true;
            }
        });
        assertTrue(kml.contains("<Placemark><name>TRACK_7</name><styleUrl>#track</styleUrl>"));
        assertTrue(kml.contains("<coordinates>" + coordinates(POINTS[0]) + " " + coordinates(POINTS[1]) + " "
                + coordinates(POINTS[2]) + "</coordinates>"));
        // Steps count from 1 to total, one call per written point.
        assertEquals(Arrays.asList(1, 2, 3), steps);
    }

    @Test
    public void listenerRefusingStopsThePointsButClosesTheDocument() throws Exception {
        String kml = write(new KmlWriter.ProgressListener() {
            @Override
            public boolean onProgress(int step, int total) {
                // Refusing on the first call, after point 1.
                return false;
            }
        });
        // The first point is still written before the refusal ends the loop, so its coordinates
        // stand alone in the element.
        assertTrue(kml.contains("<coordinates>" + coordinates(POINTS[0]) + "</coordinates>"));
        assertFalse(kml.contains(coordinates(POINTS[1])));
        assertTrue(kml.endsWith("</Document></kml>"));
    }
}
