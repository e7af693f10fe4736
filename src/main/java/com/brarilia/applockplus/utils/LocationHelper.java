/*
 * Picks the most recent cached fix across the location providers without requesting a new one.
 * Nothing here checks permission, so the caller must already hold location permission.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known location from the location providers.
 */
public class LocationHelper {

    /**
     * The newest last known fix of the providers, or null when none has one.
     *
     * @param enabledOnly only ask the providers that are switched on
     */
    @SuppressWarnings("MissingPermission")
    public static Location getLastKnownLocation(Context context, boolean enabledOnly) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        for (String provider : locationManager.getProviders(enabledOnly)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Newer means a larger fix time; when two times are equal, the fix from the provider
            // listed first is kept.
            if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }
}
