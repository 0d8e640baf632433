/*
 * Takes the current project in onCreate, inflates the map layout and, once its views exist, has
 * the subclass load the layers. The map's view state moves into the project (pushMapState,
 * restoreState) or into a Bundle an activity holds (saveState) and back again. The options menu
 * offers centring on everything and a thematic sub-menu that ThematicMenuTask fills in the
 * background from visible polygon layers' label ids. Choosing a thematic item saves it as the
 * project's query and reloads the layers. Selection changes are passed to the host when it is a
 * BaseMapActivity.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.drawing.view.SelectionOverlay;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.BaseMapActivity;

import gis.core.data.store.geometry.Filter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TreeSet;

/**
 * Shows the current project's map in a {@link DrawingView}. Subclasses load the layers.
 */
public abstract class BaseMapFragment extends Fragment implements SelectionOverlay.OnSelectionChangedListener {

    /**
     * Shared by saveState and restoreState, so only bundles written by saveState restore anything.
     */
    private static final String KEY_MAP_STATE = "map_state";

    /**
     * Picked up in onAttach from a host that implements it.
     */
    public interface OnNoLayersListener {
        void onNoLayers();
    }

    /**
     * Null until onViewCreated; the methods below check it before use.
     */
    protected DrawingView drawingView;
    protected Project project;
    public View progressView;
    /**
     * Thematic query (label) id to the id of the layer that holds it.
     */
    protected final SparseArrayCompat<Integer> layerIndex = new SparseArrayCompat<>();
    /**
     * The thematic sub-menu's items by query id.
     */
    protected final SparseArrayCompat<MenuItem> menuItems = new SparseArrayCompat<>();
    protected MenuItem thematicMenuItem;
    protected MenuItem centerAllItem;
    protected TextView statusText;
    protected OnNoLayersListener listener;

    /**
     * Called from onViewCreated, after a thematic choice and from reset(), so implementations must
     * allow repeated calls.
     */
    protected abstract void loadLayers();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNoLayersListener) {
            listener = (OnNoLayersListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Captured once; only reset() takes the current project again.
        project = Project.getCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawingView = (DrawingView) view.findViewById(R.id.drawingView);
        progressView = view.findViewById(R.id.progressMap);
        statusText = (TextView) view.findViewById(R.id.textViewMapStatus);
        // Called after the views are found, so the subclass can use drawingView and progressView.
        loadLayers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_map, menu);
        thematicMenuItem = menu.findItem(R.id.itemMapThematic);
        centerAllItem = menu.findItem(R.id.itemMapCenterAll);
        // The menu is new, so items of the discarded menu are dropped; ThematicMenuTask refills
        // the map. layerIndex is kept.
        menuItems.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (R.id.itemMapCenterAll == id) {
            if (null != drawingView) {
                drawingView.showAll();
                // The shown-all view is stored in the project, so a later layer load keeps it.
                pushMapState();
            }
            return true;
        }
        // Only ids found in menuItems are thematic queries. A query no loaded layer holds is saved
        // with layer id -1.
        if (null != menuItems.get(id) && null != project) {
            // A thematic query is chosen: it becomes the project's active query, and the layers are
            // loaded again so that the layer holding it draws its labels.
            project.saveQuery(layerIndex.get(id, -1), id);
            item.setChecked(true);
            loadLayers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the view's map state into the project.
     */
    public void pushMapState() {
        if (null != project && null != drawingView) {
            project.saveMapState(drawingView.getMapState());
        }
    }

    /**
     * Writes nothing when the view does not exist; restoreState then finds no array and returns
     * early.
     */
    public void saveState(Bundle state) {
        if (null != drawingView) {
            state.putFloatArray(KEY_MAP_STATE, drawingView.getMapState());
        }
    }

    /**
     * Applies a state saved by {@link #saveState}; it is also stored into the project, whose state
     * the next layer load applies.
     */
    public void restoreState(Bundle state) {
        final float[] mapState = state.getFloatArray(KEY_MAP_STATE);
        // No array under the key means nothing was saved, and the map is left as it is.
        if (null == mapState) {
            return;
        }
        if (null != project) {
            project.saveMapState(mapState);
        }
        if (null != drawingView) {
            drawingView.setMapState(mapState);
        }
    }

    /**
     * Takes up the current project again and reloads its layers, whose visibility or order may
     * have changed meanwhile.
     */
    public void reset() {
        project = Project.getCurrent();
        // Without a view, the load is left to onViewCreated.
        if (null != drawingView) {
            loadLayers();
        }
    }

    /**
     * Redraws only; unlike reset(), nothing is reloaded.
     */
    public void refresh() {
        if (null != drawingView) {
            drawingView.requestRender();
        }
    }

    @Override
    public void onSelectionChanged() {
        // The instanceof test also fails when the fragment is detached and getActivity() is null.
        if (getActivity() instanceof BaseMapActivity && null != drawingView) {
            ((BaseMapActivity) getActivity()).onFeaturesSelected(drawingView.getSelectedFeatures());
        }
    }

    /**
     * Empty hooks for subclasses that react to drawing events.
     */
    public void onRotationStarted() {
    }

    public void onRotationFinished() {
    }

    public void onDrawingChanged() {
    }

    public void onDrawingFinished() {
    }

    /**
     * Fills the thematic sub-menu with the thematic queries of the project's visible polygon
     * layers (their label ids); a query's item is enabled while a loaded layer holds it.
     */
    public static class ThematicMenuTask extends AsyncTask<Void, Void, TreeSet<Integer>> {
        /**
         * The sub-menu is held strongly and the fragment only weakly.
         */
        private final SubMenu subMenu;
        private final WeakReference<BaseMapFragment> fragmentRef;

        public ThematicMenuTask(SubMenu subMenu, BaseMapFragment fragment) {
            this.subMenu = subMenu;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected TreeSet<Integer> doInBackground(Void... params) {
            final BaseMapFragment fragment = fragmentRef.get();
            // A TreeSet drops duplicates and keeps ids ascending; for example, layers with {3, 1}
            // and {1, 5} give 1, 3, 5.
            final TreeSet<Integer> ids = new TreeSet<>();
            if (null == fragment || null == fragment.project) {
                // An empty set adds no items.
                return ids;
            }
            final List<? extends BaseLayer> layers = fragment.project.getVisibleLayers();
            if (null != layers) {
                for (BaseLayer layer : layers) {
                    // Only polygon layers contribute label ids.
                    final int[] labelIds = Filter.GeometryType.POLYGON == layer.getGeometryType() ? layer.getLabelIds() : null;
                    if (null != labelIds) {
                        for (int id : labelIds) {
                            ids.add(id);
                        }
                    }
                    // Each visible layer is closed after its ids are read.
                    layer.close();
                }
            }
            return ids;
        }

        @Override
        protected void onPostExecute(TreeSet<Integer> ids) {
            final BaseMapFragment fragment = fragmentRef.get();
            // The sub-menu is only filled while the fragment is added and has a project.
            if (null == fragment || !fragment.isAdded() || null == fragment.project) {
                return;
            }
            // Element 1 is compared with each query id to choose the checked item.
            final int active = fragment.project.getActiveQueryIds()[1];
            for (int id : ids) {
                // The item id is the query id, so onOptionsItemSelected gets it back from
                // getItemId() and finds it in menuItems.
                final MenuItem item = subMenu.add(R.id.itemMapThematic, id, Menu.NONE,
                        fragment.getString(R.string.thematic_query_title, id));
                item.setCheckable(true);
                item.setChecked(id == active);
                // Uses layerIndex as it stands when the task finishes; an id no layer holds gives
                // a disabled item.
                item.setEnabled(null != fragment.layerIndex.get(id));
                fragment.menuItems.put(id, item);
            }
        }
    }
}
