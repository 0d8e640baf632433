package com.galmelor.pointer.lib.ui.fragments;

/**
 * The map has changed under the user's drawing: the recording and track items follow it.
 */
class DrawingChangedRunnable implements Runnable {
    final LocationMapFragment fragment;

    DrawingChangedRunnable(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateTrackMenuItems();
        fragment.updateRecordingUi();
    }
}
