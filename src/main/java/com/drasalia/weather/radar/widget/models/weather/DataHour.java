/*
 * Adds an ozone value, readable but never set here, to the fields inherited from Currently.
 */
package com.drasalia.weather.radar.widget.models.weather;

/**
 * An hourly data point: the current-conditions fields plus ozone.
 */
public class DataHour extends Currently {
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
