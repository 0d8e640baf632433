/*
 * Hosts the layer properties screen by placing a LayerPropertiesFragment in the layer properties
 * container and passing it the launching intent's extras as its arguments.
 */
package com.galmelor.pointer.demo.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.ui.fragments.LayerPropertiesFragment;
import com.galmelor.pointer.lib.ui.BaseLayerPropertiesActivity;

/**
 * This activity hosts {@link LayerPropertiesFragment}
 */
public class LayerPropertiesActivity extends BaseLayerPropertiesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs only on a fresh start, because after recreation the fragment manager brings
        // back the earlier fragment with its arguments, and a new replace would throw away that
        // restored state.
        if (savedInstanceState == null) {
            Fragment layerProperties = new LayerPropertiesFragment();
            Bundle args = getIntent().getExtras();
            layerProperties.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(
                            R.id.layer_properties_container,
                            layerProperties,
                            "LayerPropertiesFragment")
                    .commit();
        }
    }
}
