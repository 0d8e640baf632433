/*
 * Builds a dialog with one text field, whose input is limited by getNameFilter, and passes the
 * trimmed name to onNamed when OK is pressed. The title, the filter and the receiver of the name
 * are protected hooks. A subclass such as WaypointNameFragment reuses the dialog by overriding
 * only these three.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.ui.LocationMapActivity;

/**
 * Asks for a track name; the activity, a TrackNameListener, takes it.
 */
public class TrackNameFragment extends DialogFragment {

    public interface TrackNameListener {
        void onTrackNamed(String name);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        // The filter limits what can be typed, before the name is trimmed and checked on OK.
        input.setFilters(new InputFilter[] { getNameFilter() });
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed before the check, so a name of only spaces counts as
                        // empty and OK closes the dialog without calling onNamed.
                        final String name = input.getText().toString().trim();
                        if (0 < name.length()) {
                            onNamed(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    protected int getTitle() {
        return R.string.track_name;
    }

    protected InputFilter getNameFilter() {
        return LocationMapActivity.trackNameFilter;
    }

    protected void onNamed(String name) {
        // An activity that does not implement TrackNameListener gets no call, and the name is
        // dropped.
        if (getActivity() instanceof TrackNameListener) {
            ((TrackNameListener) getActivity()).onTrackNamed(name);
        }
    }
}
