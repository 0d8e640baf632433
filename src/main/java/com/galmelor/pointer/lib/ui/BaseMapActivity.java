/*
 * Optionally makes the project named by the launching intent current, restores the display flags,
 * and lets the subclass set up the project before caching Project.getCurrent() and adding optional
 * features. The layers menu item saves the map fragment's state once into pendingMapState. It then
 * swaps the layers screen into the map container on the back stack and hides the selected-features
 * area. When the back stack empties, the subclass shows the map again. Subclasses supply the
 * project setup, the layers fragment, the map fragment and the reactions to selection, info and
 * full-version requests.
 */
package com.galmelor.pointer.lib.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.ui.fragments.BaseLayersFragment;
import com.galmelor.pointer.lib.ui.fragments.BaseMapFragment;

import java.util.List;

/**
 * The map screen of the current project: the map in frameMapContainer, which the layers and
 * legend screens replace on the back stack, and the selected features below it. Started with the
 * action "open_project", it first opens the project of its project id extra.
 */
public abstract class BaseMapActivity extends ServiceBoundActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Taken from Project.getCurrent() only after setupProject() has run, so it is whatever project
     * the subclass set up.
     */
    protected Project project;
    /**
     * The map fragment's state, saved while another screen holds the map container.
     */
    protected Bundle pendingMapState;
    protected View featuresContainer;
    /**
     * Starts from the shared preference, which defaults to true, and is replaced by the saved
     * instance value on recreation.
     */
    protected boolean showFeatureInfo;
    /**
     * Null on a fresh start; otherwise the bundle saved under "search".
     */
    protected Bundle searchResults;

    protected abstract void setupProject();

    protected abstract void initOptionalFeatures();

    protected abstract BaseLayersFragment createLayersFragment();

    protected abstract void showMapFragment(float[] state, boolean zoomOriginalLayer);

    public abstract void onFeaturesSelected(List<DrawingView.Feature> features);

    public abstract void onFullVersionFeatureRequested();

    public abstract void onFeatureInfoRequested(long id, String column);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The project is made current before setupProject() and the Project.getCurrent() read
        // below, so both see the project named by the intent.
        if ("open_project".equals(getIntent().getAction())) {
            final int projectId = getIntent().getIntExtra("com.galmelor.pointer.project_id", -1);
            ((PointerApp) getApplication()).setCurrentProject(
                    ProjectManager.getInstance().getStore(this).getProject(projectId));
        }
        setContentView(R.layout.activity_map);
        featuresContainer = findViewById(R.id.frameSelectedFeaturesContainer);
        showFeatureInfo = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("selected_features_list_visible", true);
        // Saved state wins over the preference, so a rotation keeps the user's last choice rather
        // than the stored default.
        if (null != savedInstanceState) {
            showFeatureInfo = savedInstanceState.getBoolean("show_feature_info", showFeatureInfo);
            searchResults = savedInstanceState.getBundle("search");
        }
        // Order matters: project must be read after setupProject(), and initOptionalFeatures()
        // runs after it so it can use project.
        setupProject();
        project = Project.getCurrent();
        initOptionalFeatures();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    public Project getProject() {
        return project;
    }

    /**
     * Back at the map from the layers or legend screen: the map takes up its saved state.
     */
    @Override
    public void onBackStackChanged() {
        // A count of 0 means the layers or legend screen was popped, so the map is shown again
        // with no state array and no zoom request.
        if (0 == getSupportFragmentManager().getBackStackEntryCount()) {
            showMapFragment(null, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.itemMapLayers == item.getItemId()) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final BaseMapFragment mapFragment = (BaseMapFragment) fragmentManager.findFragmentByTag("MapFragment");
            // The state is saved only once. If pendingMapState is already set, for example when
            // the layers item is chosen twice before returning, the first saved state is kept.
            if (null != mapFragment && null == pendingMapState) {
                pendingMapState = new Bundle(2);
                mapFragment.saveState(pendingMapState);
            }
            // Added to the back stack so that Back pops to the map, which drives
            // onBackStackChanged above.
            fragmentManager.beginTransaction()
                    .replace(R.id.frameMapContainer, createLayersFragment(), "LayersFragment")
                    .addToBackStack(null)
                    .commit();
            featuresContainer.setVisibility(View.GONE);
            return true;
        }
        // Every other item is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
