/*
 * Fills its list from the current project's tables cursor each time refresh runs. onViewCreated
 * runs it once. Each later call replaces the adapter with a new one.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.galmelor.pointer.lib.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current project's data tables by their display names.
 */
public class TableListFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    public void refresh() {
        final List<String> names = new ArrayList<>();
        final Project project = Project.getCurrent();
        // No current project, or a null cursor, gives an empty list rather than an error.
        final Cursor tables = null == project ? null : project.getTablesCursor();
        if (null != tables) {
            try {
                while (tables.moveToNext()) {
                    // Column 5 of the tables cursor is the display name.
                    names.add(tables.getString(5));
                }
            } finally {
                // The finally block closes the cursor even when reading a row throws.
                tables.close();
            }
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }
}
