/*
 * Lists the project's layers in a checkable list and opens the properties screen for the single
 * checked layer. loadLayers starts a background load only when none is running. The load reads the
 * layers, then fills an adapter, checks a row and sets the title, and it clears loadTask so later
 * loads can run. The checked row is pendingSelection if it is set, otherwise the position passed
 * to loadLayers. Import and delete only show a full-version notice.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.data.DemoProject;
import com.galmelor.pointer.demo.ui.LayerPropertiesActivity;
import com.galmelor.pointer.lib.layer.LayerSettings;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.ui.fragments.BaseLayersFragment;

import java.util.List;

/**
 * Lists the layers of the current project.
 */
public class LayersFragment extends BaseLayersFragment {

    /**
     * Non-null only while a load is running; loadLayers uses it to drop calls made in the
     * meantime.
     */
    private LayerLoadTask loadTask = null;

    /**
     * Returns null when no host is attached; otherwise the project is read through the host each
     * time.
     */
    final Project getProject() {
        if (null == layersHost) {
            return null;
        }
        return layersHost.getProject();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_layers, menu);
        // Kept so that clicks on the list can enable or disable it.
        this.layerPropertiesItem = menu.findItem(R.id.itemLayerProperties);
        MenuItem importLayerItem = menu.findItem(R.id.itemImportLayer);
        MenuItem deleteLayer = menu.findItem(R.id.itemDeleteLayer);
        if (null != importLayerItem) {
            importLayerItem.setEnabled(true);
        }
        if (null != deleteLayer) {
            deleteLayer.setEnabled(true);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Uses the list's checked position rather than the clicked row, so the item stays disabled
        // when the click left nothing checked.
        boolean enabled = getListView().getCheckedItemPosition() != ListView.INVALID_POSITION;
        if (null != layerPropertiesItem) {
            layerPropertiesItem.setEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemDeleteLayer:
            case R.id.itemImportLayer:
                Toast.makeText(getContext(), R.string.available_only_in_full_version, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.itemLayerProperties:
                // Exactly one checked id is required; with none or several, the click is consumed
                // and nothing opens.
                final long ids[] = getListView().getCheckedItemIds();
                if (ids.length != 1) {
                    return true;
                }
                Intent intent = new Intent(getActivity(), LayerPropertiesActivity.class);
                // The id is narrowed to int, and LayerPropertiesActivity passes these extras on to
                // its fragment as arguments.
                intent.putExtra("com.galmelor.pointer.layer_id", (int) ids[0]);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapActivity's onResume also calls loadLayers(ListView.INVALID_POSITION); the running-task check drops the
        // second call.
        loadLayers(ListView.INVALID_POSITION);
    }

    /**
     * If a load is already running, this call and its selectedPosition are dropped, and the
     * running load checks its own position.
     */
    public void loadLayers(int selectedPosition) {
        if (null == loadTask) {
            loadTask = new LayerLoadTask(selectedPosition);
            loadTask.execute();
        }
    }

    private class LayerLoadTask extends AsyncTask<Void, Void, List<LayerSettings>> {

        private final int selectedPosition;

        LayerLoadTask(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        protected List<LayerSettings> doInBackground(Void... params) {
            // Runs off the main thread; a missing project yields null, which hides the list.
            DemoProject project = (DemoProject) getProject();
            if (null == project) {
                return null;
            }
            return project.getLayers();
        }

        @Override
        protected void onPostExecute(List<LayerSettings> layers) {
            // Cleared first, so every exit below still lets the next load start.
            loadTask = null;
            if (null == layers) {
                if (isAdded()) {
                    setListShown(false);
                }
                return;
            }
            FragmentActivity activity = getActivity();
            if (null == activity || !(isAdded())) {
                return;
            }
            setListAdapter(new LayerListAdapter(activity, layers));
            setListShown(true);
            // pendingSelection takes priority and is used only once; for example, pendingSelection
            // 2 with selectedPosition 0 checks row 2 and then resets pendingSelection.
            if (ListView.INVALID_POSITION != pendingSelection) {
                getListView().setItemChecked(pendingSelection, true);
                pendingSelection = ListView.INVALID_POSITION;
            } else if (ListView.INVALID_POSITION != selectedPosition) {
                getListView().setItemChecked(selectedPosition, true);
            }
            //update activity title
            Project project = getProject();
            if (null != project) {
                getActivity().setTitle(getString(R.string.title_activity_layers, project.getName()));
            }
        }
    }

    class LayerListAdapter extends ArrayAdapter<LayerSettings> {

        LayerListAdapter(Context context, List<LayerSettings> layerList) {
            super(context, R.layout.layout_layer_item, layerList);
        }

        LayersFragment getFragment() {
            return LayersFragment.this;
        }

        /**
         * Returns the layer's id, so getCheckedItemIds yields layer ids, or -1 for a missing item.
         */
        @Override
        public long getItemId(int position) {
            LayerSettings layer = getItem(position);
            if (null == layer) {
                return -1;
            }
            return layer.getId();
        }

        /**
         * Stable ids are required for ListView to report checked item ids, and the properties menu
         * item relies on those ids.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup root) {
            final LayerSettings item = getItem(position);
            View row = convertView;
            ViewHolder holder;
            // A row is inflated only when no recycled row is offered; its views are looked up once
            // and kept in the holder.
            if (null == row) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.layout_layer_item, root, false);
                //creates view holder
                holder = new ViewHolder();
                holder.nameView = (TextView) row.findViewById(R.id.textViewLayerItemName);
                holder.featureTypeView = (TextView) row.findViewById(R.id.textViewLayerItemFeatureType);
                holder.visibleCheckBox = (CheckBox) row.findViewById(R.id.checkBoxLayerItemVisible);
                holder.moveUpButton = (ImageButton) row.findViewById(R.id.imageButtonLayerItemAbove);
                holder.moveDownButton = (ImageButton) row.findViewById(R.id.imageButtonLayerItemBellow);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            if (null != item) {
                holder.nameView.setText(item.getName());
                holder.featureTypeView.setText(
                        getString(R.string.layer_type_role, item.getGeometryType().toString(),
                                item.getCondition().name()));
                // The listener is replaced first, so a reused row's check never reaches the layer
                // it showed before.
                holder.visibleCheckBox.setOnCheckedChangeListener(new VisibleCheckedListener(this, item));
                holder.visibleCheckBox.setChecked(item.isVisible());

                // Rows at either end have one move button disabled; for example, with 3 layers,
                // row 0 can only move down and row 2 can only move up.
                holder.moveUpButton.setEnabled(position > 0);
                holder.moveDownButton.setEnabled(position < getCount() - 1);

                // New listeners carry the current position, because a recycled row may now show a
                // different layer.
                holder.moveUpButton.setOnClickListener(new MoveUpClickListener(this, position));
                holder.moveDownButton.setOnClickListener(new MoveDownClickListener(this, position));
            }

            return row;
        }

        /**
         * Holder pattern for easy view access.
         */
        private class ViewHolder {
            TextView nameView;
            TextView featureTypeView;
            CheckBox visibleCheckBox;
            ImageButton moveUpButton;
            ImageButton moveDownButton;
        }
    }

}
