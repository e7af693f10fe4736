/*
 * Checks GeoFence.isWithinRadius against distances on the sphere, where a fixed step of longitude
 * gets shorter as the latitude grows.
 */
package com.brarilia.applockplus.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeoFenceTest {

    @Test
    public void insideMeansCloserThanTheRadiusOnTheSphere() {
        // 0.01 degrees of longitude are 1112 m on the equator but 556 m at 60 degrees north
        assertFalse(new GeoFence("a", new LatLng(0, 0), "", "", 600).isWithinRadius(0, 0.01));
        // At 60 degrees north the 0.01 degree step is half its equator length, 1112 × 0.5 = 556 m,
        // which is inside 600 m but beyond 550 m.
        assertTrue(new GeoFence("b", new LatLng(60, 0), "", "", 600).isWithinRadius(60, 0.01));
        assertFalse(new GeoFence("c", new LatLng(60, 0), "", "", 550).isWithinRadius(60, 0.01));
        // the centre of a fence without radius is not inside it
        assertFalse(new GeoFence("d", new LatLng(60, 0), "", "", 0).isWithinRadius(60, 0));
    }
}
