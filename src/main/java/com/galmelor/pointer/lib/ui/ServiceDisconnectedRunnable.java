/*
 * Logs a warning, then calls the connection's activity's onLocationServiceChanged, so its options
 * menu is rebuilt after the location service disconnects.
 */
package com.galmelor.pointer.lib.ui;

import android.util.Log;

class ServiceDisconnectedRunnable implements Runnable {
    final UtmServiceConnection connection;

    ServiceDisconnectedRunnable(UtmServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        Log.w("ServiceBoundActivity", "location service disconnected");
        connection.activity.onLocationServiceChanged();
    }
}
