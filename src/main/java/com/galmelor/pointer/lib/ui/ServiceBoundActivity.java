package com.galmelor.pointer.lib.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.galmelor.pointer.lib.services.UtmLocationService;
import com.galmelor.pointer.lib.ui.fragments.LocationMapFragment;

/**
 * An activity that binds UtmLocationService once asked (requestLocationService) until it stops;
 * its fragments reach the service through LocationServiceHost.
 */
public abstract class ServiceBoundActivity extends AppCompatActivity implements LocationMapFragment.LocationServiceHost {
    /**
     * Set by the connection once bound, and kept (not cleared) when the service disconnects.
     */
    protected UtmLocationService locationService;
    private final UtmServiceConnection connection = new UtmServiceConnection(this);
    private boolean bound = false;

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onStop();
    }

    @Override
    public UtmLocationService getLocationService() {
        return locationService;
    }

    @Override
    public void requestLocationService() {
        if (!bound) {
            bound = bindService(new Intent(this, UtmLocationService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On the UI thread after the service connects or disconnects: the menu is built again, so that
     * the map's GPS and recording items show the service's state.
     */
    void onLocationServiceChanged() {
        supportInvalidateOptionsMenu();
    }
}
