/*
 * Turning the labels switch stores the checked state as the project's show-labels setting for the
 * fragment's layerId. That field is read at each change, not when the listener is made.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.widget.CompoundButton;

import com.galmelor.pointer.lib.project.Project;

class LabelsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final Project project;
    private final LayerPropertiesFragment fragment;

    LabelsCheckedListener(LayerPropertiesFragment.LayerPropertiesLoader loader, Project project, LayerPropertiesFragment fragment) {
        this.project = project;
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        project.setShowLabels(fragment.layerId, isChecked);
    }
}
