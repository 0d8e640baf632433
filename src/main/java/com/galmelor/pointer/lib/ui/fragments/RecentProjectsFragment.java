/*
 * Shows the titles of the projects in the project store under a title header that can't be
 * selected. Taps are reported to the attached activity, which must implement
 * RecentProjectsListener. The list starts empty. refresh fills it and must only be called after
 * onViewCreated, because it uses the adapter made there. The tapped position is passed on
 * unchanged.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.ProjectStore;

import java.util.ArrayList;

/**
 * The store's projects. The list's title row takes position 0, so a row's position is its
 * project's position in the store, which counts from 1.
 */
public class RecentProjectsFragment extends ListFragment {

    public interface RecentProjectsListener {
        void onRecentProjectSelected(int position);
    }

    private RecentProjectsListener listener;
    private ArrayAdapter<String> adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the context does not implement
        // RecentProjectsListener, so a wrong host fails at attach time.
        listener = (RecentProjectsListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so a tap that arrives afterwards reaches no listener.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = new TextView(getActivity());
        title.setText(R.string.recent_projects);
        getListView().addHeaderView(title, null, false);
        setEmptyText(getString(R.string.no_recent_projects));
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        setListAdapter(adapter);
    }

    public void refresh() {
        ProjectStore store = ProjectManager.getInstance().getStore(getActivity());
        // Clearing first keeps repeated calls from duplicating titles.
        adapter.clear();
        // Store positions run from 1 to getCount inclusive.
        for (int position = 1; position <= store.getCount(); position++) {
            Project project = store.getProject(position);
            if (null != project)
                adapter.add(project.getTitle());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (null != listener)
            listener.onRecentProjectSelected(position);
    }
}
