/*
 * Runs the demo's map screen on top of BaseMapActivity, swapping the map, the layers list and the
 * thematic legend in one container, each found by its fragment tag. Before leaving the map for the
 * layers list or the legend, the map's view is saved into pendingMapState, and showMapFragment
 * applies it and clears it when the map comes back. onResume chooses what to refresh by which
 * tagged fragment is present. The selected-features panel's visibility follows showFeatureInfo,
 * which is written to the saved instance state, and the panel's last visibility is written to
 * shared preferences on stop. Menu items that belong to the full version only show a notice or a
 * link dialog.
 */
package com.galmelor.pointer.demo.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.PointerDemo;
import com.galmelor.pointer.demo.ui.fragments.LayersFragment;
import com.galmelor.pointer.demo.ui.fragments.MapFragment;
import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.BaseMapActivity;
import com.galmelor.pointer.lib.ui.fragments.BaseLayersFragment;
import com.galmelor.pointer.lib.ui.fragments.BaseMapFragment;
import com.galmelor.pointer.lib.ui.fragments.MapLegendFragment;
import com.galmelor.pointer.lib.ui.fragments.SelectedFeaturesFragment;
import com.galmelor.pointer.lib.ui.fragments.TableListFragment;

import java.util.List;

/**
 * Acts as the host for the layers list and the map legend through the two interfaces it
 * implements.
 */
public class MapActivity extends BaseMapActivity implements BaseLayersFragment.LayersHost,
        MapLegendFragment.LegendHost {
    /**
     * Marks the project as initialized and, when a current project exists, sets the screen title
     * to its name; with no project, the earlier title stays.
     */
    @Override
    protected void setupProject() {
        Project.setInitialized(true);
        if (null != Project.getCurrent()) {
            setTitle(getString(R.string.map_project_title, Project.getCurrent().getName()));
        }
    }

    /**
     * Empty, so this hook adds nothing in the demo.
     */
    @Override
    protected void initOptionalFeatures() {
    }

    @Override
    protected BaseLayersFragment createLayersFragment() {
        return new LayersFragment();
    }

    /**
     * Shows the map, creating the map fragment and the selected-features fragment together on
     * first use, and applies any view saved before the map was left.
     */
    @Override
    protected void showMapFragment(float[] state, boolean zoomOriginalLayer) {
        // The map's title again, where the layers screen had set its own.
        setupProject();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by the same "MapFragment" tag it is added under, so a map that
        // already exists is reused with its current view.
        BaseMapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag("MapFragment");
        // The features fragment is created only together with a new map fragment, so a returning
        // map keeps its existing features panel.
        if (null == mapFragment) {
            mapFragment = new MapFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frameMapContainer, mapFragment, "MapFragment")
                    .commit();
            //start features container
            SelectedFeaturesFragment featuresFragment = new SelectedFeaturesFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frameSelectedFeaturesContainer, featuresFragment, "SelectedFeatures")
                    .commit();
        }
        // The reset clears whatever the map holds, and then the view saved on leaving for the
        // layers or legend screen is applied.
        if (null != pendingMapState) {
            mapFragment.reset();
            mapFragment.restoreState(pendingMapState);
        }
        featuresContainer.setVisibility(showFeatureInfo ? View.VISIBLE : View.GONE);
        // Cleared so the next time the map is left a fresh view is saved, because the menu handler
        // saves only while this is null.
        pendingMapState = null;
    }

    /**
     * While the legend is showing, Back pops the back stack, which reverses the legend transaction
     * and brings back what it replaced; otherwise the base handling applies.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MapLegendFragment legend = (MapLegendFragment) fragmentManager.findFragmentByTag("MapLegendFragment");
        if (null != legend) {
            fragmentManager.popBackStack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The checks run in a fixed order: layers list, then table list, then legend, then the map.
     * The first tagged fragment found decides what happens, and the features panel is hidden for
     * every screen except the map.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        LayersFragment layersFragment = (LayersFragment) fragmentManager.findFragmentByTag("LayersFragment");
        TableListFragment tableList = (TableListFragment) fragmentManager.findFragmentByTag("TableListFragment");
        MapLegendFragment mapLegend = (MapLegendFragment) fragmentManager.findFragmentByTag("MapLegendFragment");
        if (null != layersFragment) {
            // A fragment can be found by its tag without being attached, and a list that is not
            // attached cannot be filled, so the reload is skipped.
            if (layersFragment.isAdded()) {
                // ListView.INVALID_POSITION means no explicit row to check after loading.
                layersFragment.loadLayers(ListView.INVALID_POSITION);
            }
            featuresContainer.setVisibility(View.GONE);
        } else if (null != tableList) {
            if (tableList.isAdded()) {
                tableList.refresh();
            }
            featuresContainer.setVisibility(View.GONE);
        } else if (null != mapLegend) {
            featuresContainer.setVisibility(View.GONE);
        } else {
            // No list and no legend is present, so the map is shown, which also applies any view
            // that was saved.
            showMapFragment(null, false);
            featuresContainer.setVisibility(showFeatureInfo ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The features flag is saved only while a map fragment exists, and the search results only
     * when there are any; whatever restores them must read the same "show_feature_info" and
     * "search" keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
        if (null != mapFragment) {
            outState.putBoolean("show_feature_info", showFeatureInfo);
        }
        if (null != searchResults) {
            outState.putBundle("search", searchResults);
        }
    }

    /**
     * Stores whether the features panel was visible when the screen stopped; apply writes the
     * value in the background, so stopping does not wait for the disk.
     */
    @Override
    protected void onStop() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("selected_features_list_visible", featuresContainer.getVisibility() == View.VISIBLE);
        editor.apply();
        super.onStop();
    }

    /**
     * Full-version items only show a notice and consume the click. The layers item and the legend
     * item save the map view, then replace the map container and add the change to the back stack,
     * so Back returns to the map.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemMapThematicChangeCustom:
            case R.id.itemImportTable:
            case R.id.itemMapManageTracks:
            case R.id.itemTablesDelete:
                Toast.makeText(MapActivity.this, getString(R.string.available_only_in_full_version), Toast.LENGTH_LONG).show();
                return true;
            case R.id.itemMapGps:
                Toast.makeText(MapActivity.this, R.string.available_only_in_full_version, Toast.LENGTH_LONG).show();
                return true;
            case R.id.itemMapLayers:
                FragmentManager fragmentManager = getSupportFragmentManager();
                BaseMapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag("MapFragment");
                // The view is saved only if nothing is pending, so a view saved earlier and not
                // yet restored is kept instead of being overwritten.
                if (null != mapFragment && null == pendingMapState) {
                    pendingMapState = new Bundle(2);
                    mapFragment.saveState(pendingMapState);
                }
                // Opening the layers list drops any search results and tells the user so.
                if (null != searchResults) {
                    searchResults = null;
                    Toast.makeText(MapActivity.this, getString(R.string.search_results_reset), Toast.LENGTH_SHORT).show();
                }
                Fragment layersFragment = new LayersFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.frameMapContainer, layersFragment, "LayersFragment")
                        .addToBackStack(null)
                        .commit();
                featuresContainer.setVisibility(View.GONE);
                return true;
            case R.id.itemMapThematicAdvanced:
                // With no project there is no thematic map to show, but the click is still
                // consumed.
                if (null == project) {
                    return true;
                }
                // Index 1 holds the active query id, and -1 means no thematic map is chosen; for
                // example, ids {5, -1} show the not-selected notice and open nothing.
                final int[] ids = project.getActiveQueryIds();
                final int activeQueryId = ids[1];
                if (-1 == activeQueryId) {
                    Toast.makeText(MapActivity.this, MapActivity.this.getString(R.string.thematic_map_not_selected), Toast.LENGTH_LONG).show();
                    return true;
                }
                fragmentManager = getSupportFragmentManager();
                mapFragment = (MapFragment) fragmentManager.findFragmentByTag("MapFragment");
                if (null != mapFragment && null == pendingMapState) {
                    pendingMapState = new Bundle(2);
                    mapFragment.saveState(pendingMapState);
                }
                final Bundle args = new Bundle(1);
                // The legend reads the query id from its arguments under this key.
                args.putInt("com.galmelor.pointer.query_id", project.getActiveQueryIds()[1]);
                Fragment mapLegend = new MapLegendFragment();
                mapLegend.setArguments(args);
                fragmentManager.beginTransaction()
                        .replace(R.id.frameMapContainer, mapLegend, "MapLegendFragment")
                        .addToBackStack(null)
                        .commit();
                featuresContainer.setVisibility(View.GONE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests for feature info are ignored on this screen.
     */
    @Override
    public void onFeatureInfoRequested(long id, String column) {
    }

    /**
     * Both this callback and label selection show the same unavailable-functionality dialog.
     */
    @Override
    public void onFullVersionFeatureRequested() {
        PointerDemo.showLinkDialog(this, getString(R.string.unavailable_functionality));
    }

    @Override
    public void onLabelSelected(int queryId, int labelId) {
        PointerDemo.showLinkDialog(this, getString(R.string.unavailable_functionality));
    }

    /**
     * Passes the selection to the features panel if it exists; if showMapFragment has not yet
     * added the panel, the selection is dropped.
     */
    @Override
    public void onFeaturesSelected(List<DrawingView.Feature> features) {
        SelectedFeaturesFragment featuresFragment = (SelectedFeaturesFragment) getSupportFragmentManager()
                .findFragmentByTag("SelectedFeatures");
        if (null == featuresFragment) {
            return;
        }
        featuresFragment.setFeatures(features);
    }

}
