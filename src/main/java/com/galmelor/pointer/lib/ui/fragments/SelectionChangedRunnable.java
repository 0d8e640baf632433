/*
 * Refreshes the map fragment's area status each time it is run; it keeps no state of its own.
 */
package com.galmelor.pointer.lib.ui.fragments;

class SelectionChangedRunnable implements Runnable {
    final LocationMapFragment fragment;

    SelectionChangedRunnable(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updateAreaStatus();
    }
}
