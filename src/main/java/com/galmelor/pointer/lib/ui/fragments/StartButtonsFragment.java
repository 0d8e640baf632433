/*
 * Inflates the start layout and wires the five buttons listed in BUTTON_IDS to this fragment. Each
 * click becomes the matching call on the attached activity, which must implement
 * StartButtonsListener. The listener is set in onAttach and cleared in onDetach, so a click that
 * arrives while detached is dropped.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galmelor.pointer.R;

/**
 * The start buttons. The demo has none of their functions, so each asks its activity for the
 * "more information" about it.
 */
public class StartButtonsFragment extends Fragment implements View.OnClickListener {

    public interface StartButtonsListener {
        void onOpenProjectMoreInformation();

        void onNewProjectMoreInformation();

        void onImportZemMoreInformation();

        void onLibraryMoreInformation();

        void onRemoteFilesMoreInformation();
    }

    /**
     * Each id here must exist in fragment_start_buttons: otherwise findViewById returns null and
     * setOnClickListener throws. onClick must also handle any id added here.
     */
    private static final int[] BUTTON_IDS = {R.id.buttonOpenProject, R.id.buttonNewProject,
            R.id.buttonImportZem, R.id.buttonLibrary, R.id.buttonRemoteFiles};

    private StartButtonsListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException for a host that does not implement StartButtonsListener.
        listener = (StartButtonsListener) context;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_buttons, container, false);
        for (int id : BUTTON_IDS)
            view.findViewById(id).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (null == listener)
            return;
        // An id not matched below causes no call.
        int id = v.getId();
        if (id == R.id.buttonOpenProject)
            listener.onOpenProjectMoreInformation();
        else if (id == R.id.buttonNewProject)
            listener.onNewProjectMoreInformation();
        else if (id == R.id.buttonImportZem)
            listener.onImportZemMoreInformation();
        else if (id == R.id.buttonLibrary)
            listener.onLibraryMoreInformation();
        else if (id == R.id.buttonRemoteFiles)
            listener.onRemoteFilesMoreInformation();
    }
}
