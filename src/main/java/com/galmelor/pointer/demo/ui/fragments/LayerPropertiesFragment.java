/*
 * Fills the layer properties form each time the fragment resumes. A background task reads the
 * layer's settings from the project, then on the main thread sets the title, name, role,
 * table-presence text, visibility box and colour swatch. Polygon layers also get label controls.
 * Other layer types have those controls hidden, and point layers then start the base class's
 * loader. The task holds the fragment through a weak reference and checks again that it is still
 * added before touching its views.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.data.DemoProject;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.fragments.BaseLayerPropertiesFragment;

import java.lang.ref.WeakReference;

/**
 * This fragment allows modification of layer options.
 */
public class LayerPropertiesFragment extends BaseLayerPropertiesFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the form is filled again after the user returns from another
        // screen.
        new LayerPropertiesLoader(this).execute();
    }

    /**
     * The class is static and holds only a weak reference, so a pending load does not keep a
     * closed fragment from being collected.
     */
    static class LayerPropertiesLoader extends AsyncTask<Void, Void, LayerSettings> {

        private final WeakReference<LayerPropertiesFragment> fragmentRef;

        private LayerPropertiesLoader(LayerPropertiesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected LayerSettings doInBackground(Void... params) {
            LayerPropertiesFragment fragment = fragmentRef.get();
            if (null == fragment || null == fragment.projectSource) {
                return null;
            }
            // The project is cast to the demo project type, and the settings are read for the
            // fragment's layerId.
            final DemoProject project = (DemoProject) fragment.projectSource.getProject();
            if (null != project) {
                return project.getLayerSettings(fragment.layerId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final LayerSettings layer) {
            final LayerPropertiesFragment fragment = fragmentRef.get();
            // A null result also ends here, so the form is left unfilled.
            if (null == layer || null == fragment || !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()) {
                return;
            }

            final Project project = fragment.projectSource.getProject();
            if (null == project) {
                return;
            }
            //access required objects
            final AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
            if (null == activity) {
                return;
            }
            activity.setTitle(activity.getString(R.string.layer_properties_title, project.getName()));

            fragment.nameText.setText(layer.getName());
            // The role shows the condition's enum name. On the next line, the table's dataPresent
            // value is used as an index into the is_present string array, so it must fall within
            // that array's range.
            fragment.roleText.setText(activity.getString(R.string.role_title, layer.getCondition().name()));
            //noinspection ConstantConditions
            fragment.tableText.setText(activity.getString(R.string.data_table_present, activity.getResources().getStringArray(R.array.is_present)[project.getTable(project.getTableId(fragment.layerId)).dataPresent]));
            //no action on this button - no editor UI
            fragment.editButton.setEnabled(false);

            //toggle layer visibility
            fragment.visibleCheckBox.setChecked(layer.isVisible());
            // The listener is attached after the box is checked, so this new listener only sees
            // changes made from now on.
            fragment.visibleCheckBox.setOnCheckedChangeListener(new LayerVisibilityListener(this, project, layer));

            //display layer symbol
            final int color = layer.getColor();
            fragment.colorView.setBackgroundColor(color);
            // Tagging the view with its colour lets the current colour be read back from the view
            // itself.
            fragment.colorView.setTag(color);
            fragment.colorView.setOnClickListener(new LayerColorClickListener(this, color, activity, layer));

            //labels only for polygon layers
            final gis.core.data.store.geometry.Filter.GeometryType type = layer.getGeometryType();
            // Polygon layers return right after their label controls are wired, so the point-layer
            // check below is reached only by other geometry types.
            if (gis.core.data.store.geometry.Filter.GeometryType.POLYGON.equals(type)) {
                final gis.core.data.label.LabelState labelState = layer.getLabelState();
                Log.d("LayerPropertiesFragment", "label state for layer " + fragment.layerId + " is " + labelState);
                fragment.labelCheckBox.setChecked(layer.isShowLabels());
                fragment.labelCheckBox.setOnCheckedChangeListener(new LabelsCheckedListener(this, project, fragment));
                fragment.showLabelState(labelState);
                fragment.labelStateButton.setOnClickListener(new LabelStateClickListener(this, activity, layer, fragment));
                return;
            } else {
                //textlabels not applicable on layer
                fragment.labelStateButton.setVisibility(View.GONE);
                fragment.labelCheckBox.setVisibility(View.GONE);
                fragment.labelsView.setVisibility(View.GONE);
            }

            Log.v("LayerPropertiesFragment", "Layer type point");

            // Only point layers start the base loader; other non-polygon types end here with their
            // label controls hidden.
            if (gis.core.data.store.geometry.Filter.GeometryType.POINT.equals(type)) {
                new BaseLayerPropertiesFragment.BaseLayerLoader(fragment).execute();
            }

        }
    }

}
