/*
 * Drives the menu actions of a map screen that works with a bound location service and a map
 * fragment found by the tag "MapFragment". The actions select and manage tracks, record areas and
 * tracks, toggle GPS with a runtime permission request, open a separate map view, and delete or
 * export the track picked in a tracks list. Work that touches the project store runs in two
 * AsyncTasks that hold the activity weakly and push their results back into the map fragment on
 * the UI thread. onResume registers two local broadcast receivers and refreshes the active track's
 * area, and onPause unregisters the same two, so the pair must stay balanced. Two input filters
 * limit which characters can be entered into name fields.
 */
package com.galmelor.pointer.lib.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import gis.core.util.tag.TagFactory;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.projections.utm.UtmZone;
import com.galmelor.pointer.lib.services.ExportTrackService;
import com.galmelor.pointer.lib.ui.fragments.LocationMapFragment;
import com.galmelor.pointer.lib.ui.fragments.SelectTrackFragment;
import com.galmelor.pointer.lib.ui.fragments.TrackNameFragment;
import com.galmelor.pointer.lib.ui.fragments.TracksFragment;
import com.galmelor.pointer.lib.ui.fragments.WaypointNameFragment;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public abstract class LocationMapActivity extends BaseMapActivity implements 
    SelectTrackFragment.SelectTrackListener,
    WaypointNameFragment.WaypointNameListener,
    TrackNameFragment.TrackNameListener {

    // Loads the area of a track in the background and hands it to the map fragment
    static class TrackLengthTask extends AsyncTask<Void, Void, Double> {
        /**
         * -1 means the project's active track, which is looked up in the background. Any other
         * value is taken as a local track id within the project.
         */
        private final int requestedTrackId;
        private final int projectId;
        /**
         * Written in doInBackground before the area is returned and read in onPostExecute, so it
         * always describes the same track as the delivered area.
         */
        private boolean hasGeometry;

        /**
         * Weak, so a task that outlives the activity does not keep it alive. Each callback reads
         * it again and stops when it is gone.
         */
        private final WeakReference<LocationMapActivity> activityRef;

        TrackLengthTask(final int requestedTrackId, final int projectId,
                                       final LocationMapActivity activity) {
            this.requestedTrackId = requestedTrackId;
            this.projectId = projectId;
            this.activityRef = new WeakReference<LocationMapActivity>(activity);
        }

        @Override
        protected Double doInBackground(Void... params) {
            LocationMapActivity activity = activityRef.get();
            if (null == activity)
                return null;

            ProjectStore store = ProjectManager.getInstance().getStore(activity);

            final Project project = store.getProject(projectId);
            if (null == project)
                return null;

            // The store is keyed by a long tag that combines the project id and the local track
            // id. For example, track 3 in project 7 becomes TagFactory.create(7, 3).
            long trackId;
            if (-1 == requestedTrackId)
                trackId = TagFactory.create(projectId, project.getActiveTrackId());
            else
                trackId = TagFactory.create(projectId, requestedTrackId);

            // Checked separately because the area result alone does not tell the map whether to
            // show it.
            hasGeometry = store.hasGeometry(trackId);

            return store.getTrackArea(trackId);
        }

        @Override
        protected void onPostExecute(Double area) {
            // Null means the activity or project was gone, or the store gave no area. In that case
            // the map keeps its current selection.
            if (null == area)
                return;

            LocationMapActivity activity = activityRef.get();
            if (null == activity)
                return;

            LocationMapFragment mapFragment = (LocationMapFragment) activity
                .getSupportFragmentManager().findFragmentByTag(
                    "MapFragment");
            // The fragment can still be found by its tag while it is being torn down. The area is
            // set only when the fragment is attached and is not being removed or detached.
            if ((null != mapFragment) && mapFragment.isAdded()
                && !mapFragment.isRemoving() && !mapFragment.isDetached()) {
                // A track without geometry clears the map's selected area, even though an area
                // value arrived.
                if (hasGeometry)
                    mapFragment.setSelectedArea(area);
                else
                    mapFragment.setSelectedArea(null);
            }
        }
    }

    static class PointsDeleteTask extends
        AsyncTask<Void, Void, Integer> {
            /**
             * Its store id selects the points to erase, and its local id is compared with the
             * map's active track afterwards.
             */
            private final RemoteTrack track;
            private final WeakReference<LocationMapActivity> activityRef;

            PointsDeleteTask(final RemoteTrack track, final LocationMapActivity activity) {
                this.track = track;
                activityRef = new WeakReference<LocationMapActivity>(activity);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Stays 0 when the activity is gone. onPostExecute then finds no activity either
                // and shows nothing.
                Integer result = 0;
                LocationMapActivity activity = activityRef.get();
                if (null != activity) {
                    ProjectStore store = ProjectManager.getInstance().getStore(activity);
                    result = store.deleteTrackPoints(track.getId());
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                LocationMapActivity activity = activityRef.get();
                if (null == activity)
                    return;

                // The deleted count is used twice: it picks the plural form and it is also the
                // format argument shown in the message.
                Toast.makeText(
                    activity,
                    activity.getResources().getQuantityString(
                        R.plurals.track_points_deleted, result,
                        result), Toast.LENGTH_LONG).show();

                LocationMapFragment f = (LocationMapFragment) activity
                    .getSupportFragmentManager().findFragmentByTag(
                        "MapFragment");

                if (null != f) {
                    // Narrowed to int to match the map's active-track id. If the emptied track was
                    // the active one, -1 tells the map that no track is active.
                    int activeTrack = (int) track.getLocalId();
                    if (activeTrack == f.getActiveTrack())
                        f.setActiveTrack(-1);
                    f.updateTrackMenuItems();
                }
            }
        };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.itemMapSelectTrack:
            new SelectTrackFragment().showDialog(getSupportFragmentManager(), null);
            return true;

        case R.id.itemMapManageTracks:
            {
                TracksFragment managerFragment;
                FragmentManager fm = getSupportFragmentManager();

                // Serialize data to bundle to restore later
                LocationMapFragment mapFragment = (LocationMapFragment) fm
                    .findFragmentByTag("MapFragment");
                // The map state goes into pendingMapState before the replace below removes the map
                // fragment from the container. The 2 is only the bundle's initial capacity.
                if (null != mapFragment) {
                    pendingMapState = new Bundle(2);
                    mapFragment.saveState(pendingMapState);
                }

                // Hides the features panel while the tracks list takes over the map container.
                featuresContainer.setVisibility(View.GONE);
                // An existing TracksFragment is reused from the fragment manager instead of
                // creating a second one under the same tag.
                managerFragment = (TracksFragment) fm
                    .findFragmentByTag("TracksFragment");
                if (null == managerFragment)
                    managerFragment = new TracksFragment();

                // Added to the back stack, so Back pops the tracks list and restores the previous
                // content of the map container.
                fm.beginTransaction()
                    .replace(R.id.frameMapContainer, managerFragment,
                             "TracksFragment").addToBackStack(null)
                    .commit();
            }
            return true;
        case R.id.itemMapRecordArea:
            {
                // Without a bound service, the item is consumed and nothing happens.
                if (null == locationService)
                    return true;

                FragmentManager fm = getSupportFragmentManager();
                final LocationMapFragment mapFragment = (LocationMapFragment) fm
                    .findFragmentByTag("MapFragment");
                // When stopping, a missing map or an unclosed area needs confirmation before
                // recording ends. A closed area stops at once.
                if (locationService.isRecordingArea()) {
                    if ((null == mapFragment) || !mapFragment.hasArea()) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setPositiveButton(
                            android.R.string.yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    locationService
                                        .stopRecording(false);
                                    // The captured fragment may be null here, because a null map
                                    // also leads to this dialog.
                                    if (null != mapFragment)
                                        mapFragment.updateRecordingUi();
                                }
                            })
                            .setNegativeButton(
                                android.R.string.no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Keep recording the area
                                    }
                                })
                            .setMessage(R.string.area_not_closed);
                        dialog.show();
                    } else {
                        // Reached only when mapFragment is non-null and hasArea() is true, so no
                        // null check is needed.
                        locationService.stopRecording(false);
                        mapFragment.updateRecordingUi();
                    }

                } else {
                    // Starting a new area clears the previous status text before the recording UI
                    // is refreshed.
                    locationService.startAreaRecording(project);
                    if (null != mapFragment)
                        mapFragment.clearStatus();
                    // Notify state changed
                    if (null != mapFragment)
                        mapFragment
                            .updateRecordingUi();
                }
            }
            return true;
        case R.id.itemMapShowTrackOnGoogleMaps:
            {
                LocationMapFragment map = (LocationMapFragment) getSupportFragmentManager()
                    .findFragmentByTag("MapFragment");
                // The map supplies the active track id and the service supplies the location flag.
                // If either is missing, the item does nothing.
                if ((null != map) && (null != locationService)) {
                    // Passes the project id, the map's active track id and whether location
                    // updates are on, and launches for a result with request code 2.
                    startActivityForResult(
                        new Intent(this, MapServicesActivity.class)
                            .putExtra(
                                "com.galmelor.pointer.project_id",
                                project
                                    .getProjectId())
                            .putExtra(
                                "com.galmelor.pointer.track_id",
                                map
                                    .getActiveTrack())
                            .putExtra(
                                "com.galmelor.pointer.my_location_enabled",
                                locationService
                                    .isLocationEnabled()),
                        2);
                }
            }
            return true;
        case R.id.itemMapGps:
            {
                final LocationMapFragment mapFragment = (LocationMapFragment) getSupportFragmentManager()
                    .findFragmentByTag("MapFragment");
                if ((null == locationService) || (null == mapFragment)) {
                    return true;
                }

                Log.v("MapActivity",
                      "Location service is enabled "
                          + locationService.isLocationEnabled());
                // With GPS on, turning it off is immediate unless a track is being recorded.
                // Stopping updates would end that recording, so the user must confirm first.
                if (locationService.isLocationEnabled()) {
                    if (locationService.isRecordingTrack()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder
                            .setMessage(getString(R.string.alert_this_will_end_track_recording));

                        builder.setTitle(android.R.string.dialog_alert_title);
                        builder.setPositiveButton(android.R.string.yes,
                                                         new DialogInterface.OnClickListener() {

                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                 // After stopping, both the GPS indicator and the
                                                                 // area status are refreshed from the service state.
                                                                 locationService.stopLocationUpdates();
                                                                 mapFragment.updateGpsUi();
                                                                 mapFragment.updateAreaStatus();
                                                             }

                                                         });
                        builder.setNegativeButton(android.R.string.no,
                                                         new DialogInterface.OnClickListener() {

                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                 // Keep the location updates running
                                                             }

                                                         });
                        builder.show();
                    } else {
                        locationService.stopLocationUpdates();
                        mapFragment.updateGpsUi();
                        mapFragment.updateAreaStatus();
                    }
                } else {
                    // With GPS off, fine location permission must be granted first. The request
                    // uses code 0, and onRequestPermissionsResult answers it by starting updates
                    // itself.
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION)) { 
                        Log.e("MapActivity", "We don't have location permission");

                        ActivityCompat
                            .requestPermissions(
                                this,
                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                0);
                    } else {
                        // The UTM zone is built from the project's stored zone code. The map
                        // fragment is handed to the service together with it.
                        UtmZone zone = new UtmZone(
                            project.getZoneCode());
                        locationService.startLocationUpdates(zone,
                                                                          mapFragment);
                    }
                }
            }
            return true;
        case R.id.itemMapStartRecordTrack:
            {
                if (null == locationService)
                    return true;
                // Toggles recording: a running track recording is stopped, otherwise a new one
                // starts for the current project.
                if (locationService.isRecordingTrack())
                    locationService
                        .stopRecording(false);
                else
                    locationService.startTrackRecording(project);

                LocationMapFragment mapFragment = (LocationMapFragment) getSupportFragmentManager()
                    .findFragmentByTag("MapFragment");
                if (null != mapFragment) {
                    mapFragment
                        .updateRecordingUi();
                    mapFragment.clearStatus();
                }
            }
            return true;

        case R.id.itemTracksDelete:
            {
                // The EDU edition returns false, which leaves the item unconsumed and skips
                // deletion.
                if (PointerApp.Edition.EDU.equals(((PointerApp) getApplication())
                    .getEdition())) {
                    return false;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true).setMessage(
                    R.string.erase_data_from_track)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setPositiveButton(android.R.string.yes,
                                       new DialogInterface.OnClickListener() {

                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                                     
                                               // The tracks list and its selection are read when
                                               // Yes is pressed, not when the dialog opens, so a
                                               // selection cleared in between results in no
                                               // deletion.
                                               TracksFragment f = (TracksFragment) getSupportFragmentManager()
                                                   .findFragmentByTag("TracksFragment");
                                               if (null == f)
                                                   return;

                                               RemoteTrack selectedTrack = f
                                                   .getSelectedTrack();
                                               if (null == selectedTrack)
                                                   return;

                                               // Deletion runs off the UI thread. PointsDeleteTask
                                               // reports the count and resets the map's active
                                               // track if needed.
                                               PointsDeleteTask worker = new PointsDeleteTask(
                                                   selectedTrack,
                                                   LocationMapActivity.this);
                                               worker.execute();
                                           }
                                       })
                    .setNegativeButton(android.R.string.no,
                                       new DialogInterface.OnClickListener() {

                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                                     
                                               // User cancelled the dialog
                                           }
                                       });

                    builder.show();
                }
            return true;

        case R.id.itemTracksShareToGpx: {
            TracksFragment f = (TracksFragment) getSupportFragmentManager()
                .findFragmentByTag("TracksFragment");

            // Without the tracks list or a selection, the switch breaks to the final return true.
            // The item is consumed but nothing is exported.
            if (null == f)
                break;

            RemoteTrack selectedTrack = f.getSelectedTrack();
            if (null == selectedTrack)
                break;

            // The export runs in ExportTrackService, which receives the track's store id and a
            // file extension that names the format.
            startService(new Intent(this, ExportTrackService.class).putExtra(
                "com.galmelor.pointer.track_id", selectedTrack.getId()).putExtra(
                "com.galmelor.pointer.type", ".gpx"));

            Toast.makeText(
                this,
                getString(R.string.check_the_notification_for_progress),
                Toast.LENGTH_SHORT).show();
            }
            return true;

        case R.id.itemTracksShareToKml:{
            TracksFragment f = (TracksFragment) getSupportFragmentManager()
                .findFragmentByTag("TracksFragment");
            if (null == f)
                break;

            RemoteTrack selectedTrack = f.getSelectedTrack();
            if (null == selectedTrack)
                break;

            // Same flow as the GPX case, but with the ".kml" type.
            Intent intent = new Intent(this, ExportTrackService.class);
            intent.putExtra("com.galmelor.pointer.track_id", selectedTrack.getId())
                .putExtra("com.galmelor.pointer.type", ".kml");
            startService(intent);

            Toast.makeText(
                LocationMapActivity.this,
                                                  getString(R.string.check_the_notification_for_progress),
                                                  Toast.LENGTH_SHORT).show();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }

        // Reached only through the share cases' break, when the tracks list or its selection is
        // missing.
        return true;
    }

    @Override
    protected void onPause() {
        // Unregisters the same two receiver objects that onResume registered. Both are created
        // once per activity instance, so the objects match.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                                                                          zoomReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                                                                          trackChangedReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        // Code 0 is the fine-location request made from the GPS menu item.
        case 0: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                LocationMapFragment map = (LocationMapFragment) getSupportFragmentManager()
                    .findFragmentByTag("MapFragment");

                // Starts updates with the map's own zone, not the project's zone code used in the
                // menu path.
                if (null != map && null != locationService)
                    locationService
                        .startLocationUpdates(map.getZone(), map);

            } else {
                // When permission is denied, the toast appears only if the system still allows a
                // rationale. After the user chooses not to be asked again, nothing is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION))
                    Toast.makeText(this, R.string.we_need_access_to_location,
                                   Toast.LENGTH_LONG).show();
            }
        }
        break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The location items need the service; it stays bound until the activity stops.
        requestLocationService();
        // Registered on every resume and removed in onPause, for the "ZOOM_TO_POINT" and
        // "TRACK_CHANGED" actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                                                                        zoomReceiver, new IntentFilter(
                                                                                                              "ZOOM_TO_POINT"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                                                                        trackChangedReceiver, new IntentFilter(
                                                                                                                      "TRACK_CHANGED"));
                                                                        
        // -1 asks TrackLengthTask for the project's active track, so each return to this screen
        // refreshes the map's selected area.
        new TrackLengthTask(-1, project.getProjectId(), this).execute();
    }

    /**
     * Both receivers are given this activity at construction and live as long as the activity
     * instance.
     */
    final BroadcastReceiver zoomReceiver = new ZoomToPointReceiver(this);

    final BroadcastReceiver trackChangedReceiver = new TrackChangedReceiver(this);

    /**
     * Allows letters, digits, '(', ')', space, '-' and '_'. Returns the allowed characters of the
     * inserted range, so a pasted or whole suggested word keeps them all and drops the others.
     */
    public final static InputFilter nameFilter = new InputFilter() {
        // Receives the inserted range source[start, end), and the returned text replaces it. A
        // deletion has an empty range and gives an empty result, so it goes through. For example,
        // pasting "a/b (1).txt" inserts "ab (1)txt".
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            final StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. The regex
                // is a one-character class of '(', ')' and space.
                if (Character.isLetterOrDigit(source.charAt(i))
                    || Pattern.compile("[\\()\\ ]+").matcher(
                        source.subSequence(i, i + 1)).matches()
                    || (source.charAt(i) == '-') || (source.charAt(i) == '_')) {
                    kept.append(source.charAt(i));
                }
            }

            return kept;

        }
    };

    /**
     * Same rule as nameFilter, plus '+', '=', '.' and ','. For example, "Route 1.2/3" becomes
     * "Route 1.23", since only '/' is dropped.
     */
    public final static InputFilter trackNameFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            final StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (Character.isLetterOrDigit(source.charAt(i)))
                    kept.append(source.charAt(i));
                else if (Pattern.compile("[\\()\\ ]+").matcher(
                    source.subSequence(i, i + 1)).matches())
                    kept.append(source.charAt(i));
                else if (source.charAt(i) == '-')
                    kept.append(source.charAt(i));
                else if (source.charAt(i) == '_')
                    kept.append(source.charAt(i));
                else if (source.charAt(i) == '+')
                    kept.append(source.charAt(i));
                else if (source.charAt(i) == '=')
                    kept.append(source.charAt(i));
                else if (source.charAt(i) == '.')
                    kept.append(source.charAt(i));
                else if (source.charAt(i) == ',')
                    kept.append(source.charAt(i));
            }

            return kept;

        }
    };
}
