/*
 * Receives the bound UtmLocationService for a ServiceBoundActivity, stores it in the activity's
 * locationService field, and hands the connect and disconnect follow-up to runnables run on the
 * activity's UI thread.
 */
package com.galmelor.pointer.lib.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galmelor.pointer.lib.services.UtmLocationService;

class UtmServiceConnection implements ServiceConnection {

    final ServiceBoundActivity activity;

    UtmServiceConnection(ServiceBoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Keep the bound service and update the UI on the main thread
        UtmLocationService.LocalBinder binder = (UtmLocationService.LocalBinder) service;
        activity
            .locationService = binder.getService();

        activity.runOnUiThread(new ServiceConnectedRunnable(this));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Does no work on this thread. The runnable handles the disconnect on the UI thread.
        activity.runOnUiThread(new ServiceDisconnectedRunnable(this));
    }
}
