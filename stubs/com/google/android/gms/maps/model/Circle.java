// Stand-in for Google Maps' Circle in this build: a circle kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng center;
    private double radius;
    private final List<Circle> map;

    public Circle(CircleOptions options, List<Circle> map) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.map = map;
        map.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        map.remove(this);
    }
}
