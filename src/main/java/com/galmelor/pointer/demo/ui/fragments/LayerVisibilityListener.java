/*
 * Turning a layer's visibility switch saves the checked state as that layer's visibility. It uses
 * the project given at construction and the layer id read at each change.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.widget.CompoundButton;

import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;

class LayerVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    private final Project project;
    private final LayerSettings layer;

    LayerVisibilityListener(LayerPropertiesFragment.LayerPropertiesLoader loader, Project project, LayerSettings layer) {
        this.project = project;
        this.layer = layer;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        project.setLayerVisible(layer.getId(), isChecked);
    }
}
