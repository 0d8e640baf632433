/*
 * Looks up the project and track from the extras and reads the track's last stored point as
 * integer UTM northing and easting in the project's zone. It converts that point with a WGS84 UTM
 * projection and opens it through a geo: URI, then finishes with a result code. If the project,
 * the track id or any point is missing, nothing is opened and the result is RESULT_CANCELED.
 */
package com.galmelor.pointer.lib.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.galmelor.pointer.lib.project.PointTableColumns;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import core.base.geo.Ellipsoid;

import java.util.Locale;

/**
 * Shows a track's last point in the device's map application (a geo: VIEW intent); the result
 * is RESULT_OK when one was opened. Extras: project_id, track_id (the project's track id).
 */
public class MapServicesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Project project = ProjectManager.getInstance().getStore(this)
                .getProject(getIntent().getIntExtra("com.galmelor.pointer.project_id", -1));
        final int trackId = getIntent().getIntExtra("com.galmelor.pointer.track_id", -1);
        // Stays RESULT_CANCELED unless a map activity is actually started.
        int result = RESULT_CANCELED;
        // -1 is the value used when the track id extra is absent.
        if (null != project && -1 != trackId) {
            final Cursor cursor = project.getTrackPoints(trackId);
            try {
                // False on an empty cursor, so a track with no points opens nothing.
                if (cursor.moveToLast()) {
                    final UtmPointInt point = new UtmPointInt();
                    point.zone = new UtmZone(project.getZoneCode());
                    point.northing = cursor.getInt(PointTableColumns.NORTHING_COLUMN);
                    point.easting = cursor.getInt(PointTableColumns.EASTING_COLUMN);
                    // The first two entries of the result go into the URI in this order.
                    final double[] wgs = new UtmProjection(Ellipsoid.WGS84).unproject(point, null);
                    // Locale.US keeps the decimal point, so the pair reads like
                    // 32.123456,34.654321; a comma decimal separator would break the
                    // comma-separated pair.
                    final String latLon = String.format(Locale.US, "%.6f,%.6f", wgs[0], wgs[1]);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLon + "?q=" + latLon)));
                    // Reached only if startActivity returned without throwing.
                    result = RESULT_OK;
                }
            } catch (ActivityNotFoundException e) {
                // No map application: the result stays RESULT_CANCELED.
            } finally {
                // Closed on every path, including when no map application is found.
                cursor.close();
            }
        }
        setResult(result);
        finish();
    }
}
