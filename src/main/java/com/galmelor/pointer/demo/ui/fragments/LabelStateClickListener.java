package com.galmelor.pointer.demo.ui.fragments;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.PointerDemo;
import com.galmelor.pointer.lib.layer.LayerSettings;

/**
 * Generating or removing a layer's labels is not in the demo: a tap shows where to get it.
 */
class LabelStateClickListener implements View.OnClickListener {
    private final AppCompatActivity activity;

    LabelStateClickListener(LayerPropertiesFragment.LayerPropertiesLoader loader, AppCompatActivity activity,
                            LayerSettings layer, LayerPropertiesFragment fragment) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PointerDemo.showLinkDialog(activity, activity.getString(R.string.unavailable_functionality));
    }
}
