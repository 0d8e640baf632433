/*
 * Shows the project on a DrawingView with the map tools hidden, and reacts to the view's loading,
 * drawing, pan and zoom events. loadLayers cancels any earlier load and starts a task that
 * collects the visible layers off the main thread. The task maps each polygon layer's label ids to
 * the layer's id in layerIndex and reads text-style visibility for point text-label layers. On the
 * main thread it hands all of this to the view, restores the saved map state and enables only the
 * thematic menu items whose label id was indexed. The end of a pan or zoom saves the map state to
 * the project, and view callbacks are moved to the main thread.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.ui.fragments.BaseMapFragment;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This fragment hosts a map view to visualize a project.
 */
public class MapFragment extends BaseMapFragment implements DrawingView.OnLoadingStateListener,
        DrawingView.OnTouchPanZoomEventsListener, DrawingView.OnDrawingEventListener {

    /**
     * Holds the load most recently started and is cleared when that load posts its result.
     */
    private MapLayersLoadTask layersLoadTask;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.layout_map_tools).setVisibility(View.GONE);
        //add event listeners
        drawingView.setOnLoadingStateListener(this);
        drawingView.setOnDrawingEventListener(this);
        drawingView.setOnTouchPanZoomEventsListener(this);
        drawingView.setOnSelectionChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SubMenu menuThematicData = menu.findItem(R.id.itemMapThematic).getSubMenu();
        new BaseMapFragment.ThematicMenuTask(menuThematicData, this).execute();
    }

    @Override
    protected void loadLayers() {
        //clear any pending update task
        if (null != layersLoadTask) {
            // cancel(false) lets a running background step finish but stops its onPostExecute, so
            // only the newest load updates the view.
            layersLoadTask.cancel(false);
        }
        layersLoadTask = new MapLayersLoadTask(this);
        layersLoadTask.execute();
    }

    @Override
    public void onLoadingStarted() {

        // The event is passed to the main thread, and with no activity attached it is dropped.
        if (null == getActivity()) {
            return;
        }
        getActivity().runOnUiThread(new LoadingStartedTask(this));
    }

    @Override
    public void onLoadingFinished() {
        if (null == getActivity()) {
            return;
        }
        getActivity().runOnUiThread(new LoadingFinishedTask(this));
    }

    @Override
    public void onPanFinished() {
        pushMapState();
    }

    @Override
    public void onLayersChanged() {
        if (null == getActivity()) {
            return;
        }
        getActivity().runOnUiThread(new LayersChangedTask(this));
    }

    /**
     * Saves the view's state into the project only when the project, the view and the state all
     * exist; the load task later reads it back with getMapState.
     */
    @Override
    public void pushMapState() {
        if (null != project && null != drawingView) {
            final float[] mapState = drawingView.getMapState();
            if (null != mapState) {
                project.saveMapState(mapState);
            }
        }
    }

    @Override
    public void onZoomFinished() {
        pushMapState();
    }

    @Override
    public void onMapUpdated() {
        if (null == getActivity()) {
            return;
        }
        getActivity().runOnUiThread(new MapUpdateTask(this));
    }

    @Override
    public void onZoomStarted() {
    }

    @Override
    public void onDrawingStarted() {
    }

    @Override
    public void onPanStarted() {
    }

    /**
     * The class is static and holds a weak reference, so a pending load does not keep a closed
     * fragment alive.
     */
    private static class MapLayersLoadTask extends AsyncTask<Void, Void, List<? extends BaseLayer>> {

        //text label visibility per layer
        private SparseArrayCompat<SparseArrayCompat<Integer>> styleVisibilityByLayer = new SparseArrayCompat<>(2);
        private final WeakReference<MapFragment> fragmentRef;

        private MapLayersLoadTask(MapFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // The constructor runs on the caller's thread, so the progress view appears as soon as
            // a load is created.
            fragment.progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<? extends BaseLayer> doInBackground(Void... params) {
            final MapFragment fragment = fragmentRef.get();
            if (null == fragment || null == fragment.project) {
                return null;
            }
            // Rebuilt from scratch on each load, so label ids of layers that are no longer visible
            // drop out.
            fragment.layerIndex.clear();
            // Index 0 is compared with a layer id and index 1 with a label id, giving the active
            // layer and the active query.
            final int[] activeQuery = fragment.project.getActiveQueryIds();
            List<? extends BaseLayer> layers = fragment.project.getVisibleLayers();
            if (null != layers) {
                for (BaseLayer layer : layers) {
                    //only labelled polygon layers
                    if (gis.core.data.store.geometry.Filter.GeometryType.POLYGON == layer.getGeometryType()
                            && spatial.store.Query.Condition.UNKNOWN != layer.getCondition()) {
                        int[] ids = layer.getLabelIds();
                        if (null != ids && 0 != ids.length) {
                            for (int id : ids) {
                                // For example, layer 4 with labels {10, 11} maps 10→4 and 11→4,
                                // and if activeQuery is {4, 11}, the bitmap labels for 11 are
                                // opened.
                                fragment.layerIndex.put(id, layer.getId());
                                if (id == activeQuery[1] && layer.getId() == activeQuery[0]) {
                                    // The active thematic map's labels replace the layer's own.
                                    layer.openBitmapLabels(id);
                                }
                            }
                        }
                    } else if (gis.core.data.store.geometry.Filter.GeometryType.POINT.equals(layer.getGeometryType())
                            && gis.core.data.store.file.FileTypeKind.Type.TEXTLABEL.equals(layer.getFileType())) {
                        final Cursor cursor = fragment.project.getStyleCursor(layer.getId());
                        if (null != cursor) {
                            try {
                                // For each style row, column 2 becomes the key and column 3 the
                                // value, and the map is stored under the layer's id.
                                @SuppressWarnings("unchecked") SparseArrayCompat<Integer> styleVisibility = new SparseArrayCompat<>(cursor.getCount());
                                while (cursor.moveToNext()) {
                                    styleVisibility.put(cursor.getInt(2), cursor.getInt(3));
                                }
                                styleVisibilityByLayer.put(layer.getId(), styleVisibility);
                            } finally {
                                // The cursor is closed even if reading a row throws.
                                cursor.close();
                            }
                        }
                    }
                }
            }
            return layers;
        }

        @Override
        protected void onPostExecute(List<? extends BaseLayer> layers) {
            final MapFragment fragment = fragmentRef.get();
            // A fragment that is gone or leaving gets no updates, and this path leaves
            // layersLoadTask set.
            if (null == fragment || !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }
            fragment.layersLoadTask = null;
            //disable all menu items
            for (int i = 0; i < fragment.menuItems.size(); i++) {
                fragment.menuItems.valueAt(i).setEnabled(false);
            }

            // The thematic menu is enabled only when at least one visible layer was loaded.
            if (null != layers && 1 <= layers.size()) {
                //enable top menu
                if (null != fragment.thematicMenuItem) {
                    fragment.thematicMenuItem.setEnabled(true);
                }
            } else {
                if (null != fragment.thematicMenuItem) {
                    fragment.thematicMenuItem.setEnabled(false);
                }
            }
            fragment.drawingView.setShowTrack(false);
            fragment.drawingView.setLayers(layers, null, null, null);
            fragment.drawingView.setLayersTextStylesVisibility(styleVisibilityByLayer);
            if (null != fragment.project) {
                // Returns the view to the state last saved by pushMapState.
                fragment.drawingView.setMapState(fragment.project.getMapState());
            }

            for (int i = 0; i < fragment.layerIndex.size(); i++) {
                final int key = fragment.layerIndex.keyAt(i);
                // menuItems is keyed by label id, the same keys that layerIndex uses.
                final MenuItem mi = fragment.menuItems.get(key);
                if (null != mi) {
                    mi.setEnabled(true);
                }
            }
        }
    }
}
