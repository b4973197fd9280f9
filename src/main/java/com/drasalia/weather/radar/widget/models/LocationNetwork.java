/*
 * Holds the country, city and coordinates that an IP lookup gives for the device. Callers only
 * read these values, because there are no setters.
 */
package com.drasalia.weather.radar.widget.models;

/**
 * The location of the device's IP address, as the IP lookup returns it.
 */
public class LocationNetwork {
    /**
     * Unlike the other fields, this one is public and has no getter, so code reads it directly.
     */
    public String country_code;
    private String country;
    private String city;
    private double latitude;
    private double longitude;

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
