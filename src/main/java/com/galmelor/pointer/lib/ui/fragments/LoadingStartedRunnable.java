/*
 * Starts the layer-loading display on the map fragment by making its progress view visible.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;
import android.view.View;

/**
 * Shows the progress view while layers load.
 */
class LoadingStartedRunnable implements Runnable {
    final LocationMapFragment fragment;
    final Activity activity;

    LoadingStartedRunnable(LocationMapFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A finishing activity or a null progressView turns the call into a no-op, so a late post
        // does nothing.
        if (!activity.isFinishing() && null != fragment.progressView) {
            fragment.progressView.setVisibility(View.VISIBLE);
        }
    }
}
