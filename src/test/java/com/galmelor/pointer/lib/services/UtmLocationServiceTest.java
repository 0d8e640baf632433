/*
 * Drives UtmLocationService with fixes simulated through Robolectric's location manager and
 * records what its listener receives. setUp grants the location permissions, enables the GPS and
 * network providers, creates the service and starts updates in zone 35T with the recording
 * listener, so each test begins already listening. fix() advances the clock, stamps the location
 * and idles the main looper, so the service has handled each fix before the asserts run. The first
 * test covers projection, provider preference, disabling and stopping; the second covers track and
 * area recording on the demo project.
 */
package com.galmelor.pointer.lib.services;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.galmelor.pointer.demo.data.DemoStores;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.track.TrackData;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import core.base.geo.Ellipsoid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtmLocationServiceTest {
    private static final UtmZone ZONE = new UtmZone("35T");
    /**
     * points and accuracies grow together, one entry per delivered fix. events keeps the
     * readiness, disabled and track callbacks in the order they arrive.
     */
    private final List<UtmPointInt> points = new ArrayList<UtmPointInt>();
    private final List<Float> accuracies = new ArrayList<Float>();
    private final List<String> events = new ArrayList<String>();
    private final UtmLocationService.LocationListener listener = new UtmLocationService.LocationListener() {
        // Status changes are ignored, so they never show up in events.
        public void onStatusChanged(String status) {
        }

        public void onGpsReadyChanged(boolean ready) {
            events.add("ready " + ready);
        }

        public void onProviderDisabled(String provider) {
            events.add("disabled " + provider);
        }

        public void onLocationChanged(UtmPointInt point, Float accuracy) {
            points.add(point);
            accuracies.add(accuracy);
        }

        public void onTrackUpdated() {
            events.add("track");
        }
    };
    private ShadowLocationManager locationManager;
    private UtmLocationService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        service = Robolectric.buildService(UtmLocationService.class).create().get();
        service.startLocationUpdates(ZONE, listener);
    }

    private void fix(double lat, double lng, float accuracy) {
        fix(LocationManager.GPS_PROVIDER, lat, lng, accuracy);
    }

    private void fix(String provider, double lat, double lng, float accuracy) {
        // The provider name is what lets the service tell GPS fixes from network fixes.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Apart by more than the service's minimum update interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Both wall time and elapsed time are stamped after the clock advance, so each fix is
        // newer than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fixesReachTheListenerAsUtmPointsUntilStopped() {
        fix(42.7, 23.3, 4f);
        // 23.3 E lies in zone 34 by longitude ((23.3 + 180) / 6 = 33.9), yet the expected point is
        // projected into 35T, the zone given to startLocationUpdates.
        UtmPointInt expected = new UtmProjection(Ellipsoid.WGS84).project(42.7, 23.3, ZONE);
        assertEquals(1, points.size());
        assertEquals("35T", points.get(0).zone.toString());
        assertEquals(expected.easting, points.get(0).easting);
        assertEquals(expected.northing, points.get(0).northing);
        assertEquals(4f, accuracies.get(0), 0f);
        assertEquals(42.7, service.getLastFix().getLatitude(), 1e-9);
        assertEquals(23.3, service.getLastFix().getLongitude(), 1e-9);
        // While GPS has a fix, network fixes are left out.
        fix(LocationManager.NETWORK_PROVIDER, 42.0, 23.0, 900f);
        // The network fix was dropped, so the count stays at 1.
        assertEquals(1, points.size());

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        // The first GPS fix reports ready true. Turning GPS off reports ready false and then the
        // disabled provider. No track event appears because nothing is recording.
        assertEquals(Arrays.asList("ready true", "ready false", "disabled gps"), events);

        // After stopping, re-enabling GPS and sending a new fix deliver nothing, and the service
        // reports location off.
        service.stopLocationUpdates();
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(42.8, 23.4, 4f);
        assertEquals(1, points.size());
        assertFalse(service.isLocationEnabled());
    }

    @Test
    public void trackRecordingKeepsFixesAndAreaRecordingTagsThemAsContour() {
        DemoStores.reset();
        Project demo = ProjectManager.getInstance().getStore(RuntimeEnvironment.getApplication()).getProject(1);
        fix(42.7, 23.3, 4f);
        // Recording starts after the first fix, so the track holds only the next two fixes. They
        // are matched by northing against points 1 and 2.
        service.startTrackRecording(demo);
        fix(42.7001, 23.3, 4f);
        fix(42.7002, 23.3, 4f);
        List<TrackData> track = new ArrayList<TrackData>(service.getTrack());
        assertEquals(2, track.size());
        assertEquals(points.get(1).northing, track.get(0).getY(), 0);
        assertEquals(points.get(2).northing, track.get(1).getY(), 0);
        // Plain track points carry no tag.
        assertNull(track.get(0).getTag());

        // Area recording starts afresh: after one more fix the track holds a single point tagged
        // "1".
        service.startAreaRecording(demo);
        fix(42.7003, 23.3, 4f);
        assertEquals(1, service.getTrack().size());
        assertEquals("1", service.getTrack().peekFirst().getTag());
    }
}
