/*
 * Gets its project source from the attaching activity when that activity implements LayersHost,
 * turns on its options menu, and puts the list in single-choice mode. The checked row survives
 * recreation: its position is saved under "selection" and read back into pendingSelection for
 * subclasses to apply after their load.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.galmelor.pointer.lib.project.Project;

/**
 * Lists the layers of the host's project, one row checked at a time.
 */
public abstract class BaseLayersFragment extends ListFragment {

    /**
     * Implemented by activities that supply the project these layer screens work on.
     */
    public interface LayersHost {
        Project getProject();
    }

    /**
     * Null when the activity is not a LayersHost, and after onDetach.
     */
    protected LayersHost layersHost;
    /**
     * Enabled while a row is checked.
     */
    protected MenuItem layerPropertiesItem;
    /**
     * The row to check after the next load, -1 for none.
     */
    protected int pendingSelection = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LayersHost) {
            layersHost = (LayersHost) context;
        }
    }

    @Override
    public void onDetach() {
        layersHost = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the options menu callbacks run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Only on recreation; a fresh fragment keeps -1.
        if (null != savedInstanceState) {
            pendingSelection = savedInstanceState.getInt("selection", -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getView() is null if the list was never created; saving then skips the key, so the
        // restore falls back to -1.
        if (null != getView()) {
            // With nothing checked, getCheckedItemPosition gives ListView.INVALID_POSITION (-1),
            // which matches the "none" value of pendingSelection.
            outState.putInt("selection", getListView().getCheckedItemPosition());
        }
    }
}
