/*
 * When run, calls the connection's activity's onLocationServiceChanged, so its options menu is
 * rebuilt for the connected service.
 */
package com.galmelor.pointer.lib.ui;

class ServiceConnectedRunnable implements Runnable {
    final UtmServiceConnection connection;

    ServiceConnectedRunnable(UtmServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.activity.onLocationServiceChanged();
    }
}
