package com.galmelor.pointer.lib.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.track.TrackData;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import core.base.geo.Ellipsoid;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Location service, started in the foreground by the start screen; its notification names the
 * active project. It turns GPS and network fixes into UTM points for its listener, and records
 * tracks and areas.
 */
public class UtmLocationService extends Service {

    private static final int NOTIFICATION_ID = 1;

    public class LocalBinder extends Binder {
        public UtmLocationService getService() {
            return UtmLocationService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    Project project;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setProject(Project project) {
        this.project = project;
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, createNotification());
    }

    private Notification createNotification() {
        return ((PointerApp) getApplication()).createForegroundNotification(project).build();
    }

    /**
     * Receives the fixes as UTM points (not android.location.LocationListener, whose name it
     * shares).
     */
    public interface LocationListener {
        void onStatusChanged(String status);

        void onGpsReadyChanged(boolean ready);

        void onProviderDisabled(String provider);

        void onLocationChanged(UtmPointInt point, Float accuracy);

        void onTrackUpdated();
    }

    interface TrackListener {
        void onTrackStored(int projectId, int trackId, boolean forceUpdate);
    }

    private static final int NOT_RECORDING = 0;
    private static final int RECORDING_TRACK = 1;
    private static final int RECORDING_AREA = 2;
    /**
     * Recorded fixes are written to the project in batches of this many.
     */
    private static final int STORE_BATCH = 10;
    /**
     * The tag of a fix that is a vertex of a recorded area's contour.
     */
    private static final String CONTOUR_TAG = "1";

    final Object lock = new Object();
    final LocationTracker tracker = new LocationTracker(this);
    /**
     * The last GPS or network location used; null while there is none or GPS has stopped.
     */
    Location lastLocation;
    boolean gpsEnabled, networkEnabled;
    /**
     * The project's id of the track being recorded, -1 until its first points are stored.
     */
    int currentTrackId = -1;
    /**
     * Recorded fixes not yet stored in the project.
     */
    final ArrayDeque pendingPoints = new ArrayDeque<TrackData>();
    /**
     * Handed to the project with each stored batch; stopRecording(force) sets it.
     */
    boolean forceUpdate = false;
    /**
     * Tells the map screens that a track was stored.
     */
    final TrackListener trackListener = new TrackListener() {
        @Override
        public void onTrackStored(int projectId, int trackId, boolean forceUpdate) {
            LocalBroadcastManager.getInstance(UtmLocationService.this).sendBroadcast(new Intent("TRACK_CHANGED")
                    .putExtra("com.galmelor.pointer.project_id", projectId)
                    .putExtra("com.galmelor.pointer.track_id", trackId));
        }
    };
    private final ArrayDeque<TrackData> track = new ArrayDeque<TrackData>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile int recording = NOT_RECORDING;
    private volatile TrackData lastFix;
    private LocationListener locationListener;
    private UtmZone zone;
    private GpsLocationListener gpsListener;
    private NetworkLocationListener networkListener;
    private GnssStatus.Callback gnssCallback;

    /**
     * Turns fixes from the providers into UTM points for the service's listener, and keeps the
     * recorded ones.
     */
    static class LocationTracker {
        final UtmLocationService service;
        /**
         * Whether GPS has a fix; network fixes are used only while it has none.
         */
        boolean hasFix = false;
        private boolean reportedReady = false;
        private final UtmProjection projection = new UtmProjection(Ellipsoid.WGS84);

        LocationTracker(UtmLocationService service) {
            this.service = service;
        }

        abstract class ProviderListener implements android.location.LocationListener {
            abstract String getProviderName();
        }

        void storePoints(Project project, int trackId, ArrayDeque points, boolean selectArea, boolean force) {
            final ArrayDeque<TrackData> batch;
            synchronized (service.lock) {
                if (points.isEmpty()) {
                    return;
                }
                batch = new ArrayDeque<TrackData>(points);
                points.clear();
            }
            project.importTrack(trackId, batch, selectArea, force);
        }

        void handleLocation(Location location, ProviderListener source) {
            final LocationListener listener = service.locationListener;
            if (null == listener) {
                return;
            }
            final boolean gps = LocationManager.GPS_PROVIDER.equals(source.getProviderName());
            final TrackData fix;
            final UtmPointInt point;
            final boolean recording;
            synchronized (service.lock) {
                if (!gps && hasFix) {
                    return;
                }
                hasFix |= gps;
                service.lastLocation = location;
                point = projection.project(location.getLatitude(), location.getLongitude(), service.zone);
                recording = NOT_RECORDING != service.recording;
                fix = new TrackData(point.easting, point.northing, location.getLatitude(), location.getLongitude(),
                        location.getTime(), RECORDING_AREA == service.recording ? CONTOUR_TAG : null);
                service.lastFix = fix;
                if (recording) {
                    service.track.add(fix);
                    service.pendingPoints.add(fix);
                    if (service.pendingPoints.size() >= STORE_BATCH) {
                        service.worker.execute(new LocationUpdateTask(service));
                    }
                }
            }
            listener.onLocationChanged(point, location.hasAccuracy() ? location.getAccuracy() : null);
            reportReady(listener);
            if (recording) {
                listener.onTrackUpdated();
            }
        }

        void handleProviderDisabled(String provider, ProviderListener source) {
            if (LocationManager.GPS_PROVIDER.equals(source.getProviderName())) {
                synchronized (service.lock) {
                    hasFix = false;
                    service.lastLocation = null;
                }
            }
            final LocationListener listener = service.locationListener;
            if (null != listener) {
                reportReady(listener);
                listener.onProviderDisabled(provider);
            }
        }

        void handleProviderEnabled(String provider, ProviderListener source) {
            if (LocationManager.GPS_PROVIDER.equals(source.getProviderName())) {
                service.gpsEnabled = true;
            } else {
                service.networkEnabled = true;
            }
            final LocationListener listener = service.locationListener;
            if (null != listener) {
                listener.onStatusChanged(service.getString(R.string.provider_enabled, provider));
            }
        }

        void handleStatusChanged(String provider, int status, Bundle extras, ProviderListener source) {
            final String[] texts = service.getResources().getStringArray(R.array.provider_status);
            final LocationListener listener = service.locationListener;
            if (null != listener && 0 <= status && status < texts.length) {
                listener.onStatusChanged(String.format(texts[status], provider));
            }
        }

        // Tells the listener when GPS has gained or lost its fix since it was last told.
        private void reportReady(LocationListener listener) {
            final boolean ready;
            synchronized (service.lock) {
                if (hasFix == reportedReady) {
                    return;
                }
                ready = reportedReady = hasFix;
            }
            listener.onGpsReadyChanged(ready);
        }
    }

    /**
     * Location updates and recording end with the service; stored points still pending are written.
     */
    @Override
    public void onDestroy() {
        stopLocationUpdates();
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Whether location updates are on (whatever the providers' own state).
     */
    public boolean isLocationEnabled() {
        return null != locationListener;
    }

    /**
     * Starts GPS and network updates, their fixes going to the listener as UTM points in the zone
     * (or each fix's own zone when null); while on, a call only changes the zone and listener.
     */
    public void startLocationUpdates(UtmZone zone, LocationListener listener) {
        this.zone = zone;
        this.locationListener = listener;
        if (null != gpsListener) {
            return;
        }
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new GpsLocationListener(tracker);
        networkListener = new NetworkLocationListener(tracker);
        gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsListener, Looper.getMainLooper());
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f, networkListener, Looper.getMainLooper());
        }
        final GpsStatusListener statusListener = new GpsStatusListener(tracker);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // GpsStatus listeners are refused from Android 11 on; GNSS events are passed on to it.
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onFirstFix(int ttffMillis) {
                    statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
                }

                @Override
                public void onStopped() {
                    statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
                }
            };
            manager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
        } else {
            manager.addGpsStatusListener(statusListener);
        }
    }

    /**
     * Stops the updates, and any recording with them.
     */
    public void stopLocationUpdates() {
        stopRecording(false);
        locationListener = null;
        if (null == gpsListener) {
            return;
        }
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(gpsListener);
        manager.removeUpdates(networkListener);
        if (null != gnssCallback) {
            manager.unregisterGnssStatusCallback(gnssCallback);
            gnssCallback = null;
        }
        gpsListener = null;
        networkListener = null;
        synchronized (lock) {
            tracker.hasFix = false;
            lastLocation = null;
        }
    }

    public void startTrackRecording(Project project) {
        startRecording(project, RECORDING_TRACK);
    }

    /**
     * Records an area: its fixes are tagged as the vertices of its contour.
     */
    public void startAreaRecording(Project project) {
        startRecording(project, RECORDING_AREA);
    }

    /**
     * The track id and the pending points are left to the worker, which is still storing those of
     * a recording just stopped.
     */
    private void startRecording(Project project, int mode) {
        synchronized (lock) {
            this.project = project;
            recording = mode;
            forceUpdate = false;
            track.clear();
        }
    }

    /**
     * Ends the recording; its remaining fixes are stored, and the map screens told, on the worker.
     */
    public void stopRecording(final boolean force) {
        synchronized (lock) {
            if (NOT_RECORDING == recording) {
                return;
            }
            recording = NOT_RECORDING;
            if (track.isEmpty()) {
                return;
            }
            forceUpdate = force;
        }
        final Project recorded = project;
        worker.execute(new LocationUpdateTask(this));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Built here, after LocationUpdateTask, so that it gets the stored track's id.
                new TrackUpdateTask(tracker, recorded, currentTrackId, pendingPoints, force).run();
            }
        });
    }

    /**
     * True while a track or an area is being recorded.
     */
    public boolean isRecordingTrack() {
        return NOT_RECORDING != recording;
    }

    public boolean isRecordingArea() {
        return RECORDING_AREA == recording;
    }

    /**
     * A copy of the fixes recorded so far.
     */
    public ArrayDeque<TrackData> getTrack() {
        synchronized (lock) {
            return new ArrayDeque<TrackData>(track);
        }
    }

    public Project getProject() {
        return project;
    }

    public int getActiveTrackId() {
        return currentTrackId;
    }

    /**
     * @return the latest fix, recorded or not, or null before the first
     */
    public TrackData getLastFix() {
        return lastFix;
    }
}
