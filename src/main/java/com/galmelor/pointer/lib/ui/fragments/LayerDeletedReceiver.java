/*
 * A broadcast receiver that reloads the map fragment's layers whenever a broadcast reaches it. It
 * never reads the intent's action or extras.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LayerDeletedReceiver extends BroadcastReceiver {
    final LocationMapFragment fragment;

    LayerDeletedReceiver(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.loadLayers();
    }
}
