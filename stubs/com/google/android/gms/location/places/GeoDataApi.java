// A small working replacement of Google Places' GeoDataApi in this build: answers from the place list in
// stubs/places.tsv. Autocomplete predicts the places whose name or address contains the typed text
// (ignoring case); no match gives none.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {

    /** An id that is not in the list gives status 13 (error). */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Place place : Places.all()) {
                if (place.getId().equals(id)) {
                    found.add(place);
                }
            }
        }
        Status status = found.isEmpty() ? new Status(13, "no place with this id") : Status.RESULT_SUCCESS;
        return new PendingResult<>(new PlaceBuffer(found, status));
    }

    /** The bounds and the filter do not narrow the answer here. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        // Matching is plain substring search with no ranking, so results keep the order of
        // places.tsv.
        String text = query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : Places.all()) {
            if (!text.isEmpty() && (place.getName().toString().toLowerCase(Locale.ROOT).contains(text)
                    || place.getAddress().toString().toLowerCase(Locale.ROOT).contains(text))) {
                predictions.add(new AutocompletePrediction(place));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(predictions, Status.RESULT_SUCCESS));
    }
}
