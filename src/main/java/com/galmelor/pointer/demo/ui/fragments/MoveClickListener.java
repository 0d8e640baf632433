package com.galmelor.pointer.demo.ui.fragments;

import android.view.View;

import com.galmelor.pointer.lib.project.Project;

/**
 * Swaps the row with its neighbour in the project's layer order, which is saved, and reloads the
 * list with the moved row checked.
 */
class MoveClickListener implements View.OnClickListener {
    private final LayersFragment.LayerListAdapter adapter;
    private final int position;
    private final int step;

    MoveClickListener(LayersFragment.LayerListAdapter adapter, int position, int step) {
        this.adapter = adapter;
        this.position = position;
        this.step = step;
    }

    @Override
    public void onClick(View view) {
        final LayersFragment fragment = adapter.getFragment();
        final Project project = fragment.getProject();
        if (null != project) {
            project.swapLayers(position, position + step);
            fragment.loadLayers(position + step);
        }
    }
}
