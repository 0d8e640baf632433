/*
 * Loads the tracks once the activity is created and shows their names in the same order as a
 * single-choice list. A checked position therefore indexes the tracks list directly, and
 * getSelectedTrack reads it back.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.ui.BaseMapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track manager: the project's tracks, one of them checked for the track menu items.
 */
public class TracksFragment extends ListFragment {
    /**
     * Starts empty and is replaced by the result of loadTracks. getSelectedTrack checks positions
     * against its size.
     */
    private List<RemoteTrack> tracks = Collections.emptyList();

    /**
     * The tracks the store keeps for the activity's project.
     */
    static List<RemoteTrack> loadTracks(Activity activity) {
        // An activity that is not a BaseMapActivity, or one without a project, gets an empty list
        // rather than null.
        if (!(activity instanceof BaseMapActivity) || null == ((BaseMapActivity) activity).getProject()) {
            return Collections.emptyList();
        }
        return ProjectManager.getInstance().getStore(activity)
                .getTracks(((BaseMapActivity) activity).getProject().getProjectId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tracks = loadTracks(getActivity());
        final List<String> names = new ArrayList<String>();
        for (RemoteTrack track : tracks) {
            names.add(track.getName());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * @return the checked track, or null when none is checked
     */
    public RemoteTrack getSelectedTrack() {
        final int position = getListView().getCheckedItemPosition();
        // Guards against INVALID_POSITION, which means nothing is checked, and against a position
        // past the loaded tracks.
        return ListView.INVALID_POSITION == position || position >= tracks.size() ? null : tracks.get(position);
    }
}
