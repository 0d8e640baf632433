/*
 * Saves a layer row's visibility switch as that layer's visibility in the project. The project is
 * fetched from the adapter's fragment at each change. When it is null, the change is not stored
 * and the switch alone shows the new state.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.widget.CompoundButton;

import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;

class VisibleCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final LayersFragment.LayerListAdapter adapter;
    private final LayerSettings item;

    VisibleCheckedListener(LayersFragment.LayerListAdapter adapter, LayerSettings item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        final Project project = adapter.getFragment().getProject();
        if (null != project) {
            project.setLayerVisible(item.getId(), isChecked);
        }
    }
}
