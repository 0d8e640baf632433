/*
 * Forwards GPS provider callbacks to the owning LocationTracker and passes itself, so the tracker
 * can tell which provider raised the event. Its only work of its own is clearing the service's
 * gpsEnabled flag when the provider is disabled.
 */
package com.galmelor.pointer.lib.services;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

class GpsLocationListener extends UtmLocationService.LocationTracker.ProviderListener
{
    final UtmLocationService.LocationTracker owner;

    GpsLocationListener(UtmLocationService.LocationTracker tracker)
    {
        // ProviderListener is an inner class of LocationTracker, so its constructor must be bound
        // to an enclosing tracker with this qualified super call.
        tracker.super();
        this.owner = tracker;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        owner.handleLocation(location, this);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // The flag is cleared before delegating, so it is already false while
        // handleProviderDisabled runs.
        owner.service.gpsEnabled = false;
        owner.handleProviderDisabled(provider, this);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        owner.handleProviderEnabled(provider, this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        owner.handleStatusChanged(provider, status, extras, this);
    }

    @Override
    String getProviderName()
    {
        return LocationManager.GPS_PROVIDER;
    }
}
