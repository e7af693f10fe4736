// Stand-in for Google Maps' OnMapReadyCallback in this build.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
