/*
 * Sets the map fragment's status text to a fixed string when run. It skips the update while the
 * fragment has no status text view.
 */
package com.galmelor.pointer.lib.ui.fragments;

class StatusRunnable implements Runnable {
    final LocationMapFragment fragment;
    final String status;

    StatusRunnable(LocationMapFragment fragment, String status) {
        this.fragment = fragment;
        this.status = status;
    }

    @Override
    public void run() {
        if (null != fragment.statusText) {
            fragment.statusText.setText(status);
        }
    }
}
