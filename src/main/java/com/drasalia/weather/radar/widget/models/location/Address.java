/*
 * Pairs a formatted address with a Geometry that wraps a Location, giving a three-level chain down
 * to the coordinates. All three classes are Serializable, so the whole nested result can be
 * serialized together. Two flags mark special entries in a list: the current location and the ad
 * page.
 */
package com.drasalia.weather.radar.widget.models.location;

import java.io.Serializable;

/**
 * One geocoding result: the formatted address and its coordinates. The current-location entry
 * and the advertisement page are flagged.
 */
public class Address implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    /**
     * This is public and writable, so callers can mark an entry as the current location after it
     * is built.
     */
    public boolean isCurrentAddress = false;
    /**
     * Only the two-argument constructor sets this, so it is false for every other instance.
     */
    private boolean isAdView = false;

    public Address() {
    }

    /**
     * Leaves geometry null, so callers must check getGeometry before reading coordinates from such
     * an entry.
     */
    public Address(String formattedAddress, boolean isAdView) {
        this.formatted_address = formattedAddress;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
