/*
 * Refreshes the map fragment when run, with no check that it is added.
 */
package com.galmelor.pointer.demo.ui.fragments;

class MapUpdateTask implements Runnable {
    private final MapFragment fragment;

    MapUpdateTask(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refresh();
    }
}
