/*
 * Hides the map fragment's progress view when run; does nothing while that field is null.
 */
package com.galmelor.pointer.demo.ui.fragments;

import android.view.View;

class LoadingFinishedTask implements Runnable {
    private final MapFragment fragment;

    LoadingFinishedTask(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (null != fragment.progressView) {
            fragment.progressView.setVisibility(View.GONE);
        }
    }
}
