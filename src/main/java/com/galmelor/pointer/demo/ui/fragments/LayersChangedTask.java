/*
 * Reloads the map fragment's layers when run, but only while the fragment is added.
 */
package com.galmelor.pointer.demo.ui.fragments;

class LayersChangedTask implements Runnable {
    private final MapFragment fragment;

    LayersChangedTask(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isAdded()) {
            fragment.loadLayers();
        }
    }
}
