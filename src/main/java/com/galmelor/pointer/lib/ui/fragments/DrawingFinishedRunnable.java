package com.galmelor.pointer.lib.ui.fragments;

import android.view.View;

/**
 * A redraw has ended: the progress view goes away.
 */
class DrawingFinishedRunnable implements Runnable {
    final LocationMapFragment fragment;

    DrawingFinishedRunnable(LocationMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (null != fragment.progressView) {
            fragment.progressView.setVisibility(View.GONE);
        }
    }
}
