package com.brarilia.applockplus.data;

import com.brarilia.common.GSONModel;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * This class represents GeoFence. It is used for storing, updating and removing a GeoFence.
 *
 */
public class GeoFence implements GSONModel {

    /**
     * The JSON keys come from these annotations, so renaming a field does not change the stored
     * format.
     */
    @SerializedName(value = "lat")
    public double lat;

    @SerializedName(value = "lng")
    public double lng;

    @SerializedName(value = "radius")
    public int radius;

    @SerializedName(value = "address")
    public String address;

    @SerializedName(value = "name")
    public String name;

    @SerializedName(value = "id")
    public String id;

    public GeoFence() {
    }

    public GeoFence(String id, LatLng latLng, String name, String address, int radius) {
        this.lat = latLng.latitude;
        this.lng = latLng.longitude;
        this.radius = radius;
        this.address = address;
        this.name = name;
        this.id = id;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {

        // Two fences are equal when their ids match ignoring case. Other fields are not compared.
        return id.equalsIgnoreCase(((GeoFence) o).id);
    }

    /**
     * @param lat - latitude of location to check if it is within fence
     * @param lng - longitude of location to check if it is within fence
     * @return true if the provided location is within this fence
     * <p/>
     * <br/>
     * Implementation of Haversine Formula to check if a location is within a
     * little sphere (or a fence) on the surface of the Earth
     */
    public boolean isWithinRadius(double lat, double lng) {

        // for Haversine calculation
        Double a;
        Double c;
        Double deltaLatRad;
        Double deltaLngRad;

        // Difference between the two coordinates converted to radians
        deltaLatRad = Math.toRadians(lat - this.lat);
        deltaLngRad = Math.toRadians(lng - this.lng);

        // Haversine term a. It stays in [0, 1] for real coordinates, which keeps both square roots
        // defined.
        a = Math.sin(deltaLatRad / 2) * Math.sin(deltaLatRad / 2) + Math.cos(Math.toRadians(this.lat)) * Math.cos(Math.toRadians(lat)) * Math.sin(deltaLngRad / 2) * Math.sin(deltaLngRad / 2);

        c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Radius of earth (in meters)
        Double distance = c * 6371 * 1000;

        double distanceMoved = Math.sqrt(Math.pow(distance, 2));

        // Strictly inside, so a point exactly on the radius counts as outside.
        return distanceMoved < this.radius;
    }


}
