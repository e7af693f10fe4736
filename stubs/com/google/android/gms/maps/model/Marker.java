// Stand-in for Google Maps' Marker in this build: a marker kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        // A null position is kept here, while the library rejects it.
        this.position = options.getPosition();
        this.map = map;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}
