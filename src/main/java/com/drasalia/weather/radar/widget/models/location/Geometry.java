/*
 * Wraps the Location of a geocoding result; the no-argument constructor leaves location null.
 */
package com.drasalia.weather.radar.widget.models.location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
