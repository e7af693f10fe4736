// A small working replacement of Google Places' PlaceDetectionApi in this build: the current place is
// any place of stubs/places.tsv within 1 km of the device's last known location (LocationManager),
// nearest first; no location or no place that near gives status 13 (error).
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaceDetectionApi {
    private static final float NEAR_METRES = 1000;

    /**
     * The filter is not applied, and nothing is fetched fresh: a stale last-known fix counts as
     * where the device is.
     */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        final Location here = lastKnownLocation(client.getContext());
        List<Place> near = new ArrayList<>();
        if (here != null) {
            for (Place place : Places.all()) {
                if (distance(here, place) <= NEAR_METRES) {
                    near.add(place);
                }
            }
            Collections.sort(near, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Float.compare(distance(here, a), distance(here, b));
                }
            });
        }
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        for (Place place : near) {
            likelihoods.add(new PlaceLikelihood(place));
        }
        Status status = near.isEmpty() ? new Status(13, "no known place near the device") : Status.RESULT_SUCCESS;
        return new PendingResult<>(new PlaceLikelihoodBuffer(likelihoods, status));
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Takes the first enabled provider that has a fix, not the newest or most accurate one.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    private static float distance(Location here, Place place) {
        float[] results = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                place.getLatLng().latitude, place.getLatLng().longitude, results);
        return results[0];
    }
}
