/*
 * Reads the layer id from the arguments, inflates the properties layout and keeps references to
 * its views for subclasses to fill. The project comes from the hosting activity when that activity
 * implements LayersHost. BaseLayerLoader reads the layer's feature count and file type name off
 * the UI thread. If the fragment is still added, it puts them into the features text. The loader
 * holds the fragment only weakly, and when the host, project or layer is missing it shows nothing.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.project.Project;

import gis.core.data.label.LabelState;

import java.lang.ref.WeakReference;

/**
 * The properties of the layer whose id is the argument "com.galmelor.pointer.layer_id".
 */
public abstract class BaseLayerPropertiesFragment extends Fragment {

    /**
     * Null when the host activity is not a LayersHost, and again after onDetach.
     */
    protected BaseLayersFragment.LayersHost projectSource;
    /**
     * -1 when there are no arguments or no layer id in them.
     */
    public int layerId;
    protected TextView nameText, roleText, tableText, featuresText;
    protected View editButton, colorView, labelStateButton, labelsView;
    protected CompoundButton visibleCheckBox, labelCheckBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseLayersFragment.LayersHost) {
            projectSource = (BaseLayersFragment.LayersHost) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a loader finishing later finds no project and returns null, instead of
        // reaching the detached activity.
        projectSource = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() may be null for a fragment created without arguments.
        layerId = null == getArguments() ? -1 : getArguments().getInt("com.galmelor.pointer.layer_id", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to container here, because the fragment manager adds the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_layer_properties, container, false);
        nameText = (TextView) view.findViewById(R.id.textViewLayerName);
        roleText = (TextView) view.findViewById(R.id.textViewLayerRole);
        tableText = (TextView) view.findViewById(R.id.textViewLayerTable);
        featuresText = (TextView) view.findViewById(R.id.textViewLayerFeatures);
        editButton = view.findViewById(R.id.buttonLayerEdit);
        visibleCheckBox = (CompoundButton) view.findViewById(R.id.checkBoxLayerVisible);
        colorView = view.findViewById(R.id.viewLayerColor);
        labelCheckBox = (CompoundButton) view.findViewById(R.id.checkBoxLayerLabels);
        labelStateButton = view.findViewById(R.id.buttonLabelState);
        labelsView = view.findViewById(R.id.layoutLayerLabels);
        return view;
    }

    /**
     * state.value indexes the label_states string array; for example, value 1 shows the array's
     * second string, so every value must lie within the array's length.
     */
    public void showLabelState(LabelState state) {
        ((Button) labelStateButton).setText(getResources().getStringArray(R.array.label_states)[state.value]);
    }

    /**
     * Reads a point layer's feature count and label type from its files.
     */
    public static class BaseLayerLoader extends AsyncTask<Void, Void, Object[]> {
        /**
         * A weak reference, so a running task does not keep a closed fragment reachable; both
         * callbacks must cope with it being cleared.
         */
        private final WeakReference<BaseLayerPropertiesFragment> fragmentRef;

        public BaseLayerLoader(BaseLayerPropertiesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            final BaseLayerPropertiesFragment fragment = fragmentRef.get();
            // Each link may be missing (fragment collected, no host, no project); any gap ends
            // with a null result.
            final Project project = null == fragment || null == fragment.projectSource ? null : fragment.projectSource.getProject();
            final BaseLayer layer = null == project ? null : project.getLayer(fragment.layerId);
            if (null == layer) {
                return null;
            }
            // The layer is closed after reading even if a read throws.
            try {
                // Feature count first, file type name second: the order of the layer_features
                // format arguments.
                return new Object[]{layer.getFeatureCount(), layer.getFileType().name()};
            } finally {
                layer.close();
            }
        }

        @Override
        protected void onPostExecute(Object[] formatArgs) {
            final BaseLayerPropertiesFragment fragment = fragmentRef.get();
            // isAdded() is needed because getString and the views require the fragment to still be
            // attached.
            if (null != formatArgs && null != fragment && fragment.isAdded()) {
                fragment.featuresText.setText(fragment.getString(R.string.layer_features, formatArgs));
                // The features text is made visible only after a successful load.
                fragment.featuresText.setVisibility(View.VISIBLE);
            }
        }
    }
}
