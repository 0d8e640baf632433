/*
 * Keeps its own list of the selected features and shows it through an ArrayAdapter built over that
 * same list. setFeatures therefore only has to replace the list's contents and notify the adapter.
 * Taps and long taps go to the activity when it is a BaseMapActivity and are ignored otherwise.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galmelor.pointer.lib.drawing.view.DrawingView;
import com.galmelor.pointer.lib.ui.BaseMapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the features selected on the map. A tap asks the host for a feature's information; a long
 * tap, for editing it, which only the full version offers.
 */
public class SelectedFeaturesFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * The adapter wraps this list directly, so each row shows the Feature's toString.
     */
    private final List<DrawingView.Feature> features = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, features));
        getListView().setOnItemLongClickListener(this);
    }

    public void setFeatures(List<DrawingView.Feature> selected) {
        features.clear();
        features.addAll(selected);
        // setFeatures may run before the view exists. The list is still filled, and the adapter
        // made later in onViewCreated shows it.
        if (null != getListAdapter()) {
            ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        final DrawingView.Feature feature = features.get(position);
        if (getActivity() instanceof BaseMapActivity) {
            ((BaseMapActivity) getActivity()).onFeatureInfoRequested(feature.featureId, feature.layerName);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() instanceof BaseMapActivity) {
            ((BaseMapActivity) getActivity()).onFullVersionFeatureRequested();
        }
        // Returns true even without a BaseMapActivity, so a long tap is always consumed and never
        // also fires a normal click.
        return true;
    }
}
