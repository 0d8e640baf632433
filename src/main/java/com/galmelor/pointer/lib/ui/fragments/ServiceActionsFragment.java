/*
 * Lists the service actions from a string array resource and hands the tapped position to the
 * attached activity, which must implement ServiceActionsListener. The list and adapter are built
 * in onCreate and the footer in onViewCreated. So setLoggedIn works once the fragment is created,
 * while setUpdateAvailable has no effect until the view exists.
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

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The service actions: 0 log in, 1 full version, 2 settings, 3 help, 4 about. Item 0 tells
 * whether a user is logged in; a line under the list tells of an available update.
 */
public class ServiceActionsFragment extends ListFragment {

    public interface ServiceActionsListener {
        void onServiceActionSelected(int which);
    }

    private ServiceActionsListener listener;
    private ArrayList<String> actions;
    private ArrayAdapter<String> adapter;
    private TextView updateView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws at attach time when the host does not implement ServiceActionsListener.
        listener = (ServiceActionsListener) context;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps this ArrayList itself, so setting entry 0 and notifying the adapter
        // updates the first row.
        actions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.service_actions)));
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, actions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateView = new TextView(getActivity());
        updateView.setText(R.string.update_available);
        updateView.setVisibility(View.GONE);
        // A footer keeps the positions of the actions as they are.
        getListView().addFooterView(updateView, null, false);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (null != listener)
            listener.onServiceActionSelected(position);
    }

    public void setLoggedIn(boolean loggedIn) {
        // When logged out, the text is read again from the same resource array, which restores the
        // first action's own label.
        String text = loggedIn ? getString(R.string.logged_in)
                : getResources().getStringArray(R.array.service_actions)[0];
        actions.set(0, text);
        adapter.notifyDataSetChanged();
    }

    public void setUpdateAvailable(boolean available) {
        // updateView is null before onViewCreated; a call then has no effect and the footer later
        // starts hidden.
        if (null != updateView)
            updateView.setVisibility(available ? View.VISIBLE : View.GONE);
    }
}
