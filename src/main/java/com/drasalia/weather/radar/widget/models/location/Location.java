/*
 * Holds a latitude and longitude pair with no setters. The no-argument constructor leaves both
 * values at 0.0.
 */
package com.drasalia.weather.radar.widget.models.location;

import java.io.Serializable;

public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
