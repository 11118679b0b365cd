/*
 * Hands the newest fix from each LocationResult to the LocationService given at construction.
 */
package com.talratec.android.tracker.location;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationCallback;

// Forwards location results from the location client to the service.
final class LocationServiceResultCallback extends LocationCallback
{

    /**
     * Set once by the constructor; every result goes to this service.
     */
    final LocationService locationService;

    LocationServiceResultCallback(LocationService locationservice)
    {
        super();
        locationService = locationservice;
    }

    @Override
    public final void onLocationResult(LocationResult locationresult)
    {
        // Only the most recent location is passed on, so any earlier fixes batched into the same
        // result are dropped.
        locationService.processLocation(locationresult.getLastLocation());
    }
}
