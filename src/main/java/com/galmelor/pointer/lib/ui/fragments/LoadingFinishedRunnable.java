/*
 * Ends the layer-loading display on the map fragment by hiding its progress view.
 */
package com.galmelor.pointer.lib.ui.fragments;

import android.app.Activity;
import android.view.View;

/**
 * Hides the progress view once the layers are loaded.
 */
class LoadingFinishedRunnable implements Runnable {
    final LocationMapFragment fragment;
    final Activity activity;

    LoadingFinishedRunnable(LocationMapFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A finishing activity or a null progressView turns the call into a no-op, so a late post
        // does nothing.
        if (!activity.isFinishing() && null != fragment.progressView) {
            fragment.progressView.setVisibility(View.GONE);
        }
    }
}
