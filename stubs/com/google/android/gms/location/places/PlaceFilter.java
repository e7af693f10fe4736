// Stand-in for Google Places' PlaceFilter in this build: the code passes none.
package com.google.android.gms.location.places;

public class PlaceFilter {
}
