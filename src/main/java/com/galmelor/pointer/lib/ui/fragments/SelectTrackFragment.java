/*
 * Shows the current project's tracks in an alert dialog, loaded through TracksFragment.loadTracks
 * each time the dialog is created. The tapped track goes to the activity if it implements
 * SelectTrackListener. Cancel closes the dialog without calling it.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.project.track.RemoteTrack;

import java.util.List;

/**
 * Lists the project's tracks; the activity, a SelectTrackListener, takes the chosen one.
 */
public class SelectTrackFragment extends DialogFragment {

    public interface SelectTrackListener {
        void onTrackSelected(RemoteTrack track);
    }

    public void showDialog(FragmentManager manager, String tag) {
        // A null tag falls back to "SelectTrackFragment".
        show(manager, null == tag ? "SelectTrackFragment" : tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<RemoteTrack> tracks = TracksFragment.loadTracks(getActivity());
        // The names follow the list's order, so the index the dialog reports also indexes tracks.
        // An empty list gives a dialog with no items.
        final String[] names = new String[tracks.size()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = tracks.get(i).getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_track)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof SelectTrackListener) {
                            ((SelectTrackListener) getActivity()).onTrackSelected(tracks.get(which));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
