/*
 * Provides an abstract map fragment that links the drawing view to a location service supplied by
 * the hosting activity. Drawing-view and location-service callbacks are forwarded to the UI thread
 * through small runnables. When a pan, zoom or rotation ends, the map state is saved to the
 * project and a LocationTrackTask starts. LayersLoadTask reads the project's visible layers,
 * styles and label index in the background, then updates the menus and the drawing view and also
 * starts a LocationTrackTask. LocationTrackTask rebuilds the live track from the service's
 * buffered fixes and, while an area is being recorded, its contour and area. The host is set in
 * onAttach and cleared in onDetach, so lookups such as isGpsEnabled check it for null first.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.drawing.view.SelectionOverlay;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.layer.TrackLayer;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.track.TrackData;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmZone;
import com.galmelor.pointer.lib.services.UtmLocationService;
import com.galmelor.pointer.lib.util.ByteArrays;

import gis.core.util.tag.TagFactory;
import base.core.geometry.Point;
import geometry.Segment;
import geo.core.geometry.shape.Polygon;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.geometry.Filter;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses must be attached to a context that implements LocationServiceHost, because onAttach
 * rejects any other context with IllegalStateException.
 */
public abstract class LocationMapFragment extends BaseMapFragment implements DrawingView.OnTouchPanZoomEventsListener,
        DrawingView.OnLoadingStateListener, SelectionOverlay.OnSelectionChangedListener, DrawingView.OnDrawingEventListener, UtmLocationService.LocationListener {
    /**
     * Bundle key under which saveState stores whether the map follows the GPS position.
     */
    private static final String KEY_CENTER_TO_LOCATION = "center_to_location";
    private static final String TAG = "MapFragment";
    /**
     * Size of gpsIcons; updateGpsUi fills slots 0 to 3 with the fix, enable, blank and disable
     * icons in that order.
     */
    private static final int ICON_COUNT = 4;

    /**
     * Implemented by the hosting activity; getLocationService may return null, which the code here
     * treats as location off and nothing being recorded.
     */
    public interface LocationServiceHost {
        UtmLocationService getLocationService();

        void requestLocationService();
    }

    /**
     * Null before onAttach and after onDetach.
     */
    protected LocationServiceHost host = null;

    /**
     * Last known position in drawing-view coordinates, as passed to DrawingView.setLocation.
     */
    protected float locationX, locationY;
    /**
     * Stays null until a fix is stored; onOptionsItemSelected and LocationTrackTask read null as
     * "no position yet" and then do not place or centre on the marker.
     */
    protected Float locationAccuracy = null;
    /**
     * area is the recorded contour's area, written by LocationTrackTask and null while the contour
     * is invalid or no area is being recorded; selectedArea comes from setSelectedArea.
     */
    protected Double area, selectedArea;
    protected UtmZone zone;
    protected UtmPointInt locationPoint = null;
    protected int gpsState = 1;
    protected final Handler handler = new Handler();
    protected Drawable[] gpsIcons = new Drawable[ICON_COUNT];
    /**
     * -1 means no active track; the show-track menu items are enabled only when this differs from
     * -1.
     */
    protected int activeTrackId = -1;
    /**
     * True while the map follows the GPS position; starting a pan, or choosing centre-to-touch or
     * centre-all, clears it.
     */
    protected boolean centerToLocation = false;
    protected boolean selectionActive = false;
    protected boolean showTrack = false;
    protected MenuItem locationItem, gpsItem, recordTrackItem, recordAreaItem, selectTrackItem, showTrackItem,
            showTrackOnGoogleMapsItem, manageTracksItem, centerToGpsItem;
    protected ImageButton showLocationButton;
    protected ImageButton placeMarkerButton;
    protected LinearLayout mapToolsLayout;
    double[] bounds = null;
    private LayersLoadTask layersTask = null;

    /**
     * Returns true when location updates are enabled
     *
     * @return boolean
     */
    private boolean isGpsEnabled() {
        // Before onAttach or after onDetach there is no service to ask, so GPS counts as off.
        if (null == host) {
            return false;
        }
        final UtmLocationService service = host.getLocationService();
        return service != null && service.isLocationEnabled();
    }

    /**
     * Returns true when area recording is in progress
     *
     * @return boolean
     */
    private boolean isRecordingArea() {
        if (null == host) {
            return false;
        }
        final UtmLocationService service = host.getLocationService();
        return service != null && service.isRecordingArea();
    }

    /**
     * Returns true when track recording is in progress
     *
     * @return boolean
     */
    private boolean isRecordingTrack() {
        if (null == host) {
            return false;
        }
        final UtmLocationService service = host.getLocationService();
        return service != null && service.isRecordingTrack();
    }

    /**
     * Posted by updateGpsUi one second after location is enabled; it removes any pending copy
     * first, so at most one post is queued.
     */
    final Runnable fixLocation = new FixLocationRunnable(this);

    public int getActiveTrack() {
        return activeTrackId;
    }

    public UtmZone getZone() {
        return zone;
    }

    public boolean hasArea() {
        return null != area;
    }

    /**
     * Menu items are null until onCreateOptionsMenu runs, so each one is checked before use.
     */
    @SuppressWarnings("ConstantConditions")
    public void updateTrackMenuItems() {

        if (null != showTrackItem) showTrackItem.setEnabled(activeTrackId != -1);
        if (null != showTrackOnGoogleMapsItem) showTrackOnGoogleMapsItem.setEnabled(activeTrackId != -1);
    }

    /**
     * Drawing-view callbacks can arrive after the fragment has left its activity; the guard drops
     * them, and the rest runs on the UI thread.
     */
    @Override
    public void onLoadingFinished() {
        final Activity activity = getActivity();
        if (activity == null || !isAdded() || isDetached() || isRemoving()) {
            return;
        }
        activity.runOnUiThread(new LoadingFinishedRunnable(this, activity));
    }

    @Override
    public void onPanFinished() {
        // Saving the state lets the project reopen at the same view. The track overlay is then
        // rebuilt for the new viewport.
        if (null != project) {
            if (null!=drawingView) {
                final float[] state = drawingView.getMapState();
                if (null != state) {
                    project.saveMapState(state);
                }
            }
        }
        new LocationTrackTask(this).execute();
    }

    @Override
    public void onZoomStarted() {
    }

    /**
     * Ignored once the fragment is detached or not added; otherwise the work is handed to the UI
     * thread.
     */
    @Override
    public void onDrawingChanged() {
        final Activity activity = getActivity();
        if (activity == null || !isAdded() || isDetached()) {
            return;
        }
        activity.runOnUiThread(new DrawingChangedRunnable(this));
    }

    @Override
    public void onZoomFinished() {
        if (null != project) {
            if (null!=drawingView) {
                final float[] state = drawingView.getMapState();
                if (null != state) {
                    project.saveMapState(state);
                }
            }
        }
        new LocationTrackTask(this).execute();
    }

    /**
     * Unlike the other drawing callbacks, this one only checks for a missing activity and
     * detachment, not isAdded.
     */
    @Override
    public void onDrawingFinished() {
        final Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        activity.runOnUiThread(new DrawingFinishedRunnable(this));
    }

    @Override
    public void onRotationFinished() {
        // Same save-and-refresh sequence as onPanFinished and onZoomFinished.
        if (null != project) {
            if (null!=drawingView) {
                final float[] state = drawingView.getMapState();
                if (null != state) {
                    project.saveMapState(state);
                }
            }
        }
        new LocationTrackTask(this).execute();
    }

    @Override
    public void onSelectionChanged() {
        final Activity activity = getActivity();
        if (activity == null || !isAdded() || isDetached()) {
            return;
        }
        activity.runOnUiThread(new SelectionChangedRunnable(this));
    }

    /**
     * A manual pan stops following the GPS by switching to centre-all mode. This happens only once
     * the menu exists; before that, centerToLocation is left unchanged.
     */
    @Override
    public void onPanStarted() {
        if(null != centerAllItem) {
            centerAllItem.setChecked(true);
            centerToLocation = false;
        }
    }

    @Override
    public void onRotationStarted() {

    }

    @Override
    public void onAttach(Context context) {

        // The host is assigned before super.onAttach runs, so it is already available to anything
        // that call reaches.
        if (! (context instanceof LocationServiceHost)) {
            throw new IllegalStateException();
        }

        this.host = (LocationServiceHost) context;
        super.onAttach(context);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        locationItem = menu.findItem(R.id.itemMapLocation);
        gpsItem = menu.findItem(R.id.itemMapGps);
        centerToGpsItem = menu.findItem(R.id.itemMapCenterToGps);

        // Restores which centring mode is checked to match centerToLocation, for example after
        // restoreState.
        if (centerToLocation) {
            centerToGpsItem.setChecked(true);
            centerToGpsItem.setEnabled(true);
        } else {
            centerAllItem.setChecked(true);
        }

        recordTrackItem = menu.findItem(R.id.itemMapStartRecordTrack);
        recordAreaItem = menu.findItem(R.id.itemMapRecordArea);
        manageTracksItem = menu.findItem(R.id.itemMapManageTracks);
        selectTrackItem = menu.findItem(R.id.itemMapSelectTrack);
        showTrackItem = menu.findItem(R.id.itemMapShowTrack);
        showTrackOnGoogleMapsItem = menu.findItem(R.id.itemMapShowTrackOnGoogleMaps);
        updateTrackMenuItems();
        showTrackItem.setChecked(showTrack);
        updateCenterItem();
        updateGpsUi();

        // The thematic submenu is filled asynchronously by ThematicMenuTask.
        final SubMenu sm = menu.findItem(R.id.itemMapThematic).getSubMenu();
        new BaseMapFragment.ThematicMenuTask(sm, this).execute();
    }

    @Override
    public void onDetach() {

        // Cleared before the superclass detaches, so later lookups see no host instead of a stale
        // activity.
        host = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Toggles the check mark, stores the new value in the project and redraws.
            case R.id.itemMapShowTrack:
                showTrackItem.setChecked(!showTrackItem.isChecked());
                showTrack = showTrackItem.isChecked();
                project.setShowTrack(showTrack);
                refresh();
                return true;
            case R.id.itemMapCenterToTouch:
                centerToLocation = false;
                item.setChecked(true);
                return true;
            case R.id.itemMapCenterToGps:
                centerToLocation = true;
                item.setChecked(true);
                // Without a fix only the mode changes. With one, the map recentres on the last
                // position and the resulting state is saved.
                if (null == locationAccuracy) return true;
                drawingView.setLocation(locationX, locationY);
                final float[] state = drawingView.getMapState();
                if (null != state) {
                    project.saveMapState(state);
                } else {
                    Log.e(TAG, "Got null map state");
                }
                return true;

            // Leaves follow mode, then lets the superclass handle the centring.
            case R.id.itemMapCenterAll:
                centerToLocation = false;
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCenterItem();
        // Rebuilds the track overlay so it shows fixes the service buffered while the fragment was
        // not resumed.
        new LocationTrackTask(this).execute();
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only receives broadcasts while the
     * fragment is started.
     */
    private final BroadcastReceiver trackChangedReceiver = new TrackChangedReceiver(this);

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (null!= context) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            // Local broadcasts with the actions "TRACK_CHANGED" and "layer_deleted" reach this
            // fragment's two receivers.
            manager.registerReceiver(trackChangedReceiver, new IntentFilter("TRACK_CHANGED"));
            manager.registerReceiver(layerDeletedReceiver, new IntentFilter("layer_deleted"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (null != context) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.unregisterReceiver(trackChangedReceiver);
            manager.unregisterReceiver(layerDeletedReceiver);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The map tools stay hidden until updateGpsUi finds location enabled.
        mapToolsLayout = (LinearLayout) view.findViewById(R.id.layout_map_tools);
        showLocationButton = (ImageButton) mapToolsLayout.findViewById(R.id.imageButtonShowCurrentLocation);
        placeMarkerButton = (ImageButton) mapToolsLayout.findViewById(R.id.imageButtonPlaceMarker);
        mapToolsLayout.setVisibility(View.GONE);

        showLocationButton.setOnClickListener(new ShowLocationClickListener(this));

        placeMarkerButton.setOnClickListener(new PlaceMarkerClickListener(this));

        // Registers this fragment for the pan/zoom, loading, drawing and selection callbacks
        // handled above.
        drawingView.setOnTouchPanZoomEventsListener(this);
        drawingView.setOnLoadingStateListener(this);
        drawingView.setOnDrawingEventListener(this);
        drawingView.setOnSelectionChangedListener(this);
    }

    /**
     * Holds the fragment weakly so a pending task does not keep it alive. The background step
     * builds the track and contour; onPostExecute hands them to the drawing view.
     */
    static class LocationTrackTask extends AsyncTask<Void, Void, Polygon> {
        /**
         * Fixes that carry a tag, shown as track points; null while an area is recorded or when
         * doInBackground exits early.
         */
        private ArrayList<Point> points;
        private final ArrayList<Polygon> trackLines = new ArrayList<Polygon>();
        private final WeakReference<LocationMapFragment> fragmentRef;
        LocationTrackTask(LocationMapFragment fragment) {
            fragmentRef = new WeakReference<LocationMapFragment>(fragment);
        }

        @Override
        protected Polygon doInBackground(Void... params) {
            LocationMapFragment fgm = this.fragmentRef.get();
            // Each early return leaves points null and trackLines empty, so onPostExecute passes a
            // null area and an empty track.
            if(null == fgm || null == fgm.host) return null;
            Context context = fgm.getContext();

            if (null == context) return null;

            final UtmLocationService service = fgm.host.getLocationService();
            if (service == null) return null;
            // Area recording also depends on this check, because nothing below runs unless a track
            // is being recorded.
            if (!service.isRecordingTrack()) return null;
            final ArrayDeque<TrackData> track = service.getTrack();
            final Project project = service.getProject();
            if (track == null || project == null) return null;
            // Fix coordinates are shifted by this reference point. For example, a fix at x 500100
            // with a centre x of 500000 becomes 100.0f.
            final double[] center = project.getReferencePoint();

            points = service.isRecordingArea() ? null : new ArrayList<Point>();
            final Polygon contour;
            if (service.isRecordingArea()) {
                final Polygon.Builder contourBuilder = new Polygon.Builder(1.0f);
                contourBuilder.setClosed(true);
                contour = contourBuilder.build();
            } else {
                contour = null;
            }

            final int activeTrackId = service.getActiveTrackId();
            final Polygon.Builder trackBuilder = new Polygon.Builder(1.0f);
            trackBuilder.setClosed(true);
            final Polygon currentTrack = trackBuilder.build();
            if (-1 != activeTrackId) {
                // The points stored so far are in the service's track as well, drawn below.
                project.getActiveTrackPoints().close();
            }
            // Every fix joins the current track. Fixes tagged "1" also join the area contour, and
            // any tagged fix is also added to points when no area is being recorded.
            for (TrackData fix : track) {
                final TrackPoint point = new TrackPoint(this,
                        (float) (fix.getX() - center[0]),
                        (float) (fix.getY() - center[1]));
                currentTrack.add(point);
                if (null != contour && "1".equals(fix.getTag())) {
                    contour.add(point);
                }
                if (null != points && null != fix.getTag()) {
                    points.add(point);
                }
            }

            // An empty track is left out, so trackLines may be empty when no fixes have arrived yet.
            if (currentTrack.size() > 0) {
                trackLines.add(currentTrack);
            }

            if (null != contour) {
                final Point start = contour.get(0);
                final Point end = contour.get(contour.size() - 1);
                if (null != start && null != end) {
                    final Segment closingSegment = new Segment(start.getX(), start.getY(), end.getX(), end.getY());

                    final Point firstPoint = contour.get(1);
                    if (null != firstPoint) {
                        boolean shouldSetArea = true;
                        // Fewer than three vertices cannot enclose an area, so area is set to
                        // null.
                        if (contour.size() < 3) {
                            fgm.area = null;
                            shouldSetArea = false;
                        } else {
                            // With five vertices 0 to 4, the loop tests edges 1-2 and 2-3. Edges
                            // 0-1 and 3-4 share an endpoint with the closing segment 0-4, so they
                            // are not tested. Null vertices are skipped without moving prevPoint.
                            Point prevPoint = firstPoint;
                            // the contour is only valid while no edge crosses the closing segment
                            for (int i = 2; i < contour.size() - 1; ++i) {
                                final Point point = contour.get(i);
                                if (null == point) continue;
                                final Segment edge = new Segment(prevPoint.getX(), prevPoint.getY(), point.getX(), point.getY());
                                prevPoint = point;
                                if (edge.intersects(closingSegment)) {
                                    fgm.area = null;
                                    shouldSetArea = false;
                                    break;
                                }
                            }
                        }
                        if (shouldSetArea) {
                            fgm.area = contour.getArea();
                        }
                    }
                }
                // The result, including null, is stored in the project store under a tag built
                // from the project id and the active track id.
                ProjectManager.getInstance().getStore(context).putArea(TagFactory.create(project.getProjectId(), activeTrackId), fgm.area);
            } else {
                // No area is being recorded, so any earlier area is cleared.
                fgm.area = null;
            }

            return contour;
        }

        @Override
        protected void onPostExecute(Polygon result) {
            LocationMapFragment fgm = this.fragmentRef.get();
            if(null == fgm) {
                return;
            }
            // Runs on the UI thread. The location marker with its accuracy circle is only set once
            // a fix exists.
            final DrawingView mapView = fgm.drawingView;
            mapView.setArea(result);
            mapView.setCurrentTrack(trackLines, points);
            if (null != fgm.locationAccuracy) {
                mapView.setLocation(fgm.locationX, fgm.locationY, fgm.locationAccuracy);
            }
        }
    }

    @Override
    protected void loadLayers() {

        // Layers load only for a project in the PRESENT state. An earlier task is cancelled
        // without interruption, and a cancelled AsyncTask does not run onPostExecute, so only the
        // latest load is applied.
        if (null == project) return;
        if (!Project.State.PRESENT.equals(project.getState())) return;
        if (null != layersTask) layersTask.cancel(false);
        layersTask = new LayersLoadTask(this);
        layersTask.execute();

    }

    /**
     * The constructor shows the progress view, so the task must be created on the UI thread after
     * the view exists. textLayerStyles maps a text layer id to its style id and visibility pairs.
     */
    private static class LayersLoadTask extends AsyncTask<Void, Void, List<? extends BaseLayer>> {

        private TrackLayer labelStyle = null;
        private TrackLayer lineStyle = null;
        private TrackLayer fillStyle = null;
        private final SparseArrayCompat<SparseArrayCompat<Integer>> textLayerStyles = new SparseArrayCompat<SparseArrayCompat<Integer>>();
        private final WeakReference<LocationMapFragment> fragmentRef;
        LayersLoadTask(LocationMapFragment fragment) {
            fragmentRef = new WeakReference<LocationMapFragment>(fragment);
            fragment.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<? extends BaseLayer> result) {
            LocationMapFragment mapFragment = this.fragmentRef.get();
            if(null == mapFragment) {
                return;
            }
            // Cleared so the next loadLayers call does not cancel a task that has already
            // finished.
            mapFragment.layersTask = null;
            // Every layer menu item is disabled first; the loop further down re-enables those
            // whose key is in layerIndex.
            for (int i = 0; i< mapFragment.menuItems.size(); ++i) {
                mapFragment.menuItems.valueAt(i).setEnabled(false);
            }
            // A null or empty result disables the thematic menu and notifies the listener through
            // onNoLayers.
            if (null == result || 1 > result.size()) {
                if (null!= mapFragment.thematicMenuItem) mapFragment.thematicMenuItem.setEnabled(false);
                if (null != mapFragment.listener) mapFragment.listener.onNoLayers();
            } else if (null != mapFragment.thematicMenuItem) mapFragment.thematicMenuItem.setEnabled(true);
            mapFragment.drawingView.setShowTrack(mapFragment.showTrack);
            mapFragment.drawingView.setLayers(result, labelStyle, lineStyle, fillStyle);
            mapFragment.drawingView.setLayersTextStylesVisibility(textLayerStyles);
            if (null!=mapFragment.showTrackItem) {
                mapFragment.showTrackItem.setEnabled(-1!=mapFragment.activeTrackId);
                mapFragment.showTrackOnGoogleMapsItem.setEnabled(-1!=mapFragment.activeTrackId);
                mapFragment.showTrackItem.setChecked (mapFragment.showTrack);
            }
            // The saved map state is applied after the layers, followed by a render request.
            mapFragment.drawingView.setMapState(mapFragment.project.getMapState());
            mapFragment.drawingView.requestRender();

            for (int i = 0; i < mapFragment.layerIndex.size(); ++i) {
                final int layerId = mapFragment.layerIndex.keyAt(i);
                final MenuItem item = mapFragment.menuItems.get(layerId);
                if (null != item) {
                    item.setEnabled(true);
                }
            }
            mapFragment.updateTrackMenuItems();
            // Updates the track menu items, then rebuilds the track overlay on top of the freshly
            // loaded layers.
            new LocationTrackTask(mapFragment).execute();
        }

        @Override
        protected List<? extends BaseLayer> doInBackground(Void... params) {
            LocationMapFragment mapFragment = this.fragmentRef.get();
            if(null == mapFragment) { return null; }
            // layerIndex is rebuilt from scratch here, mapping label ids to the polygon layers
            // that contain them.
            mapFragment.layerIndex.clear();
            final String zoneId = mapFragment.project.getZoneCode();
            try {
                // Any exception from UtmZone for the project's zone code leaves zone null.
                mapFragment.zone = new UtmZone(zoneId);
            } catch (Exception pe) {
                pe.printStackTrace();
                mapFragment.zone = null;
            }
            mapFragment.showTrack = mapFragment.project.isShowTrack();
            labelStyle = mapFragment.project.getLabelLayer();
            lineStyle = mapFragment.project.getLineLayer();
            fillStyle = mapFragment.project.getFillLayer();

            mapFragment.activeTrackId = mapFragment.project.getActiveTrackId();

            final int hiddenPolygonId = mapFragment.project.getHiddenPolygonId();
            final List<? extends BaseLayer> layers = mapFragment.project.getVisibleLayers();

            if (null != layers) for (final BaseLayer l : layers) {
                if (Filter.GeometryType.POLYGON.equals(l.getGeometryType())) {
                    final int[] labelIds = l.getLabelIds();
                    if (null != labelIds && 0 != labelIds.length) {
                        for (int labelId: labelIds) {
                            // Label id 0 is indexed only when the project has a hidden polygon id
                            // other than -1; every other label id is always indexed.
                            if (0 == labelId) {
                                if (-1 != hiddenPolygonId) {
                                    mapFragment.layerIndex.put(labelId, l.getId());
                                }
                            } else {
                                mapFragment.layerIndex.put(labelId, l.getId());
                            }
                        }
                    }
                } else if (Filter.GeometryType.POINT.equals(l.getGeometryType()) && FileTypeKind.Type.TEXTLABEL.equals(l.getFileType())) {
                    // Column 2 of each cursor row is read as a style id and column 3 as its
                    // visibility value. The cursor is closed in the finally block even if reading
                    // fails.
                    final Cursor styleCursor = mapFragment.project.getStyleCursor(l.getId());
                    if (null != styleCursor) try {
                        final SparseArrayCompat<Integer> styles = new SparseArrayCompat<Integer>(styleCursor.getCount());
                        while (styleCursor.moveToNext()) {
                            final int id = styleCursor.getInt(2);
                            final int visible = styleCursor.getInt(3);
                            styles.put(id, visible);
                        }
                        textLayerStyles.put(l.getId(), styles);
                    } finally {
                        styleCursor.close();
                    }
                }
            }
            return layers;
        }

    }

    /**
     * Reloads all four icons on each call. It then switches the GPS item between its enable and
     * disable forms, shows the map tools only while location is on, and refreshes the recording
     * items.
     */
    public void updateGpsUi() {
        final Context context = getContext();
        if (null == context) return;
        gpsIcons[0] = ContextCompat.getDrawable(context, R.drawable.ic_action_gps_fix);
        gpsIcons[1] = ContextCompat.getDrawable(context, R.drawable.ic_action_gps_enable);
        gpsIcons[2] = ContextCompat.getDrawable(context, R.drawable.ic_action_blank_gps);
        gpsIcons[3] = ContextCompat.getDrawable(context, R.drawable.ic_action_gps_disable);

        // A null service logs an error and returns before the GPS item and the recording items are
        // updated.
        final UtmLocationService service = host.getLocationService();
        if (service == null) {
            Log.e(TAG, "location service is null");
            return;
        }
        final boolean usesGps = service.isLocationEnabled();

        if (null != gpsItem) {
            // The icon and title show the action the item will take: disable while location is on,
            // enable while it is off.
            gpsItem.setIcon(usesGps ? ContextCompat.getDrawable(context, R.drawable.ic_action_gps_disable) : ContextCompat.getDrawable(context, R.drawable.ic_action_gps_enable));
            gpsItem.setTitle(getString(usesGps ? R.string.title_disable_gps : R.string.title_enable_gps));
        }

        mapToolsLayout.setVisibility(usesGps ? View.VISIBLE : View.GONE);
        if (usesGps) {
            handler.removeCallbacks(fixLocation);
            handler.postDelayed(fixLocation, 1000L);
        } else {
            locationItem.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_action_blank_gps));
        }
        updateRecordingUi();
    }

    /**
     * Centre-to-GPS is enabled only with GPS on. When GPS is off, centre-all is checked instead.
     */
    protected void updateCenterItem() {
        boolean isGpsEnabled = isGpsEnabled();
        if (null != centerToGpsItem) centerToGpsItem.setEnabled(isGpsEnabled);
        if (null != centerAllItem && !isGpsEnabled) {
            centerAllItem.setChecked(true);
        }
    }

    /**
     * Shows the selected area in the status line, or blanks it when there is none. It then
     * disables track recording, ends selection mode and refreshes the centring items.
     */
    public void updateAreaStatus() {
        if (null != statusText) {
            if (null == selectedArea) {
                statusText.setText("");
            } else {
                final Activity activity = getActivity();
                if(null != activity) {
                    statusText.setText(activity.getString(R.string.selected_area_status, ByteArrays.formatArea(selectedArea)));
                }
            }
        }

        if (null != recordTrackItem) recordTrackItem.setEnabled(false);
        selectionActive = false;
        updateCenterItem();
    }

    /**
     * Stored locally and, when a project is open, in the project as well.
     */
    public void setActiveTrack(int activeTrackId) {
        this.activeTrackId = activeTrackId;
        if (null != project) {
            project.setActiveTrack(activeTrackId);
        }
    }

    /**
     * Triggers a redraw; buildLocationText shows this value when no area is being recorded.
     */
    public void setSelectedArea(Double area) {
        this.selectedArea = area;
        Log.d(TAG, "Area set " + area);
        refresh();
    }

    public void clearStatus() {
        if (null != statusText) statusText.setText("");
    }

    /**
     * Moves the map's centre to (x, y), map coordinates from the project's reference point, and
     * saves the map state.
     */
    public void centerOn(float x, float y) {
        drawingView.setLocation(x, y);
        final float[] state = drawingView.getMapState();
        // The state is only saved when both a state and a project exist.
        if (null != state && null != project) {
            project.saveMapState(state);
        }
    }

    /**
     * Track recording can start only with GPS on and no area recording; its stop form shows only
     * while a plain track is recorded. Area recording can start when GPS is on and no track is
     * recorded, and can always be stopped.
     */
    public void updateRecordingUi() {
        final boolean isRecordingTrack = isRecordingTrack();
        final boolean isRecordingArea = isRecordingArea();
        boolean isFeatureEnabled = false;
        final Activity activity = getActivity();
        if (null != activity) {
            final PointerApp.Edition edition = ((PointerApp)activity.getApplication()).getEdition();
            // Only the FULL, ORG and EXP editions show the place-marker button, and only while a
            // track is being recorded.
            isFeatureEnabled = PointerApp.Edition.FULL.equals(edition) || PointerApp.Edition.ORG.equals(edition) || PointerApp.Edition.EXP.equals(edition);
        }
        if (null != recordTrackItem) {
            recordTrackItem.setEnabled(isGpsEnabled() && !isRecordingArea);
            recordTrackItem.setChecked(isRecordingTrack && !isRecordingArea);
            recordTrackItem.setIcon(isRecordingTrack && !isRecordingArea ? R.drawable.ic_action_stop_record : R.drawable.ic_action_start_recording);
            recordTrackItem.setTitle(isRecordingTrack && !isRecordingArea ? R.string.title_stop_recording_track : R.string.title_start_recording_track);
        }
        if (null != recordAreaItem) {
            recordAreaItem.setEnabled(isGpsEnabled() && (isRecordingArea || !isRecordingTrack));
            recordAreaItem.setChecked(isRecordingArea);
            recordAreaItem.setIcon(isRecordingArea ? R.drawable.ic_action_stop_record : R.drawable.ic_action_record_area);
            recordAreaItem.setTitle(isRecordingArea ? R.string.title_stop_recording_area : R.string.title_record_area);
        }
        if (null != manageTracksItem) manageTracksItem.setEnabled(!isRecordingTrack);
        if (null != placeMarkerButton) placeMarkerButton.setVisibility(isRecordingTrack && isFeatureEnabled ? View.VISIBLE : View.GONE);
        // Outside area recording, a leftover area would otherwise keep appearing in the location
        // text.
        if (!isRecordingArea) area = null;
    }

    /**
     * Same guard as onLoadingFinished; the runnable receives the activity.
     */
    @Override
    public void onLoadingStarted() {
        final Activity activity = getActivity();
        if (null == activity || !isAdded() || isDetached() || isRemoving()) {
            return;
        }
        activity.runOnUiThread(new LoadingStartedRunnable(this, activity));
    }

    /**
     * Stores the follow-GPS flag next to the superclass state.
     */
    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        state.putBoolean(KEY_CENTER_TO_LOCATION, centerToLocation);
    }

    @Override
    public void restoreState(Bundle state) {

        super.restoreState(state);
        // Defaults to not following the GPS. Zoom controls follow the "key_show_zoom" preference,
        // which defaults to false.
        centerToLocation = state.getBoolean(KEY_CENTER_TO_LOCATION, false);
        final Activity activity = getActivity();

        if (null != activity && null != drawingView) {
            drawingView.setShowZoomControls(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_show_zoom", false));
        }
    }

    /**
     * Location-service callbacks are dropped once the fragment is detached; otherwise they run on
     * the UI thread.
     */
    @Override
    public void onStatusChanged(String status) {
        final Activity activity = getActivity();
        if (null == activity || isDetached()) {
            return;
        }
        activity.runOnUiThread(new StatusRunnable(this, status));
    }

    @Override
    public void onGpsReadyChanged(boolean ready) {
        final Activity activity = getActivity();
        if (null == activity || isDetached()) return;
        activity.runOnUiThread(new GpsReadyRunnable(this, ready, activity));
    }

    @Override
    public void onProviderDisabled(final String provider) {
        final Activity activity = getActivity();
        if (null == activity || isDetached()) return;
        activity.runOnUiThread(new ProviderDisabledRunnable(this, activity));
    }

    /**
     * Dropped if the fragment is detached, removing or not added, because the runnable updates
     * views.
     */
    @Override
    public void onLocationChanged(UtmPointInt point, final Float accuracy) {
        final Activity activity = getActivity();
        if (activity == null || isDetached() || isRemoving() || !isAdded()) return;
        activity.runOnUiThread(new LocationChangedRunnable(this, point, activity, accuracy));
    }

    /**
     * Builds up to three lines: the position, then an area line, then the heading destination when
     * one was given. Format "1" prints latitude and longitude with eight decimals, format "2" uses
     * ByteArrays.formatDegrees, and any other value uses the location_point_accuracy string.
     */
    String buildLocationText(Context context, UtmPointInt point, Float accuracy) {

        final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        // Missing preference means format "0", the resource-string form.
        final String format = prefs.getString("key_location_format", "0");

        StringBuilder sb = new StringBuilder();

        if ("1".equals(format)) {
            final UtmLocationService service;
            if (null != host) {
                service = host.getLocationService();
            } else {
                service = null;
            }
            // Latitude and longitude come from the service's last fix, and the zone comes from the
            // point. With no last fix, nothing is written for the position. Accuracy is printed
            // with no decimals, so 4.6 becomes "5".
            final TrackData fix = null != service ? service.getLastFix() : null;
            if (null != fix) {
                sb.append(String.format(
                        Locale.US,
                        "Zone %s lat: %.8f lon: %.8f m=%.0f",
                        point.zone.toString(),
                        fix.getLatitude(),
                        fix.getLongitude(),
                        accuracy
                ));
            }
        } else if ("2".equals(format)) {
            final UtmLocationService service;
            if (null != host) {
                service = host.getLocationService();
            } else {
                service = null;
            }
            final TrackData fix = null != service ? service.getLastFix() : null;
            if (null != fix) {
                sb.append(String.format(
                        Locale.US,
                        "Zone %s lat: %s lon: %s m=%.0f",
                        point.zone.toString(),
                        ByteArrays.formatDegrees(fix.getLatitude()),
                        ByteArrays.formatDegrees(fix.getLongitude()),
                        accuracy
                ));
            }
        } else {
            sb.append(context.getString(R.string.location_point_accuracy,
                    point.toString(),
                    accuracy
            ));
        }
        // The newline is added only when a position line was written, so the text never starts
        // with a blank line.
        if (0 < sb.length()) {
            sb.append('\n');
        }
        // A recorded area comes first. Next, while an area is being recorded but none is valid,
        // the invalid-area message is shown. Last comes the selected area.
        if (null != area) {
            sb.append(context.getString(R.string.area_status)).append(ByteArrays.formatArea(area));
        } else if (isRecordingArea()) {
            sb.append(context.getString(R.string.invalid_area));
        } else if (null != selectedArea) {
            sb.append(context.getString(R.string.selected_area_status, ByteArrays.formatArea(selectedArea)));
        }

        // A "destination" argument adds a heading line.
        final Bundle args = this.getArguments();
        if (null != args) {
            String name = args.getString("destination");
            if (null != name) {
                sb.append('\n').append(context.getString(R.string.heading_to, name));
            }
        }
        return sb.toString();
    }

    @Override
    public void onTrackUpdated() {
        final Activity activity = getActivity();
        if (activity == null || isDetached()) return;
        activity.runOnUiThread(new TrackUpdatedRunnable(this, activity));
    }

    /**
     * Registered and unregistered alongside trackChangedReceiver in onStart and onStop.
     */
    final BroadcastReceiver layerDeletedReceiver = new LayerDeletedReceiver(this);
}
