/*
 * Builds the legend list once, when the view is created. For each visible layer of the current
 * project that lists the query, it collects every feature id from 1 to the layer's feature count
 * that has a label, each with one row of text. The ids are kept in labelIds in the same order as
 * the rows, so a tapped position leads back to its feature id. A tap goes to the activity only
 * when it implements LegendHost.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend of the thematic query whose id is the argument "com.galmelor.pointer.query_id": the
 * labelled features of the visible layers that hold the query. A tap hands a label to the host.
 */
public class MapLegendFragment extends ListFragment {

    public interface LegendHost {
        void onLabelSelected(int queryId, int labelId);
    }

    private int queryId;
    /**
     * Filled alongside the rows, one id per added row, and read by list position in
     * onListItemClick.
     */
    private final List<Integer> labelIds = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to -1 when the argument is missing.
        queryId = getArguments().getInt("com.galmelor.pointer.query_id", -1);
        final List<String> rows = new ArrayList<>();
        final Project project = Project.getCurrent();
        final List<? extends BaseLayer> layers = null == project ? null : project.getVisibleLayers();
        if (null != layers) {
            for (BaseLayer layer : layers) {
                // holdsQuery runs first, so openBitmapLabels is only called on layers that list
                // this query id. A null result from it leaves the layer out.
                if (holdsQuery(layer) && null != layer.openBitmapLabels(queryId)) {
                    // A feature whose label reads as null gets no row and no id.
                    for (int id = 1; id <= layer.getFeatureCount(); id++) {
                        if (null != layer.readLabel(id)) {
                            labelIds.add(id);
                            rows.add(getString(R.string.legend_label, layer.getName(), id));
                        }
                    }
                }
                // Every visible layer is closed after the scan, whether or not it held the query.
                layer.close();
            }
        }
        setEmptyText(getString(R.string.legend_empty));
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    /**
     * A linear search of the layer's label ids. A layer whose ids are null never holds the query.
     */
    private boolean holdsQuery(BaseLayer layer) {
        final int[] ids = layer.getLabelIds();
        if (null != ids) {
            for (int id : ids) {
                if (id == queryId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        if (getActivity() instanceof LegendHost) {
            ((LegendHost) getActivity()).onLabelSelected(queryId, labelIds.get(position));
        }
    }
}
