/*
 * Opens a single-choice dialog of the layer colours, with the current colour pre-checked. On a
 * pick it saves the colour to the host's project and paints the colour view. The view's tag
 * carries the last pick between dialogs, and the constructor's colour is the fallback before any
 * pick.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.fragments.BaseLayersFragment;

/**
 * Offers a plain choice of colours; the chosen one is saved as the layer's colour and shown.
 */
class LayerColorClickListener implements View.OnClickListener {
    /**
     * The layer's colour when the listener was made, used until the view's tag holds a pick.
     */
    private final int color;
    private final AppCompatActivity activity;
    private final LayerSettings layer;

    LayerColorClickListener(LayerPropertiesFragment.LayerPropertiesLoader loader, int color, AppCompatActivity activity,
                            LayerSettings layer) {
        this.color = color;
        this.activity = activity;
        this.layer = layer;
    }

    @Override
    public void onClick(final View colorView) {
        final int[] colors = activity.getResources().getIntArray(R.array.layer_colors);
        // The view's tag holds the colour last chosen.
        final int current = colorView.getTag() instanceof Integer ? (Integer) colorView.getTag() : color;
        // -1 leaves no item checked when the current colour is not in the list. If the colour
        // appears twice, the loop keeps the last match.
        int checked = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == current) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.layer_color)
                .setSingleChoiceItems(R.array.layer_color_names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity must implement BaseLayersFragment.LayersHost, or this cast
                        // throws ClassCastException.
                        final Project project = ((BaseLayersFragment.LayersHost) activity).getProject();
                        // Without a project nothing is saved or repainted, but the dialog is still
                        // dismissed.
                        if (null != project) {
                            project.setLayerColor(layer.getId(), colors[which]);
                            colorView.setBackgroundColor(colors[which]);
                            // Saving the pick in the tag lets the next dialog pre-check it.
                            colorView.setTag(colors[which]);
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
