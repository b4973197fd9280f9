/*
 * Wraps the list of address results from one reverse-geocoding reply.
 */
package com.drasalia.weather.radar.widget.models.address;

import java.util.ArrayList;
import java.util.List;

/**
 * A reverse-geocoding response.
 */
public class CurrentLocation {
    /**
     * Starts as an empty list, so an instance that never receives results returns an empty list
     * rather than null.
     */
    private List<AddressLocation> results = new ArrayList<>();

    public List<AddressLocation> getResults() {
        return results;
    }
}
