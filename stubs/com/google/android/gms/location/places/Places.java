// A small working replacement of Google Places in this build: its APIs answer from a small list of
// real-world places in stubs/places.tsv (id, name, address, lat, lng; tab-separated), read once from the
// class path.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>();
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = new Api<>();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    private static List<Place> places;

    static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Places.class.getResourceAsStream("/places.tsv"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\t");
                    list.add(new Place(f[0], f[1], f[2],
                            new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]))));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read places.tsv", e);
            }
            places = list;
        }
        return places;
    }
}
