// Stand-in for Google Maps' GoogleMap in this build: draws nothing; keeps the camera position and the
// markers and circles the code adds (getMarkers/getCircles are this stand-in's own, for tests).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom is kept as given, without the library's clamping to the map's zoom range.
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, circles);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }
}
