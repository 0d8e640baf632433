/*
 * Serves the current project to any attached fragment that looks for a LayersHost, such as
 * BaseLayerPropertiesFragment, so a properties screen in this layout reads its layer from
 * whichever project is current.
 */
package com.galmelor.pointer.lib.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.fragments.BaseLayersFragment;

/**
 * Hosts a layer's properties in layer_properties_container; the project is the current one.
 */
public class BaseLayerPropertiesActivity extends AppCompatActivity implements BaseLayersFragment.LayersHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer_properties);
    }

    @Override
    public Project getProject() {
        // Read again on each call rather than cached, so a caller always gets the project current
        // at that moment.
        return Project.getCurrent();
    }
}
