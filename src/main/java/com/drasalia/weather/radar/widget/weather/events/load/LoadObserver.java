/*
 * A single callback, called by loadRegistry in WeatherRegistry on each notifyChanged.
 */
package com.drasalia.weather.radar.widget.weather.events.load;

/**
 * Told when the precipitation unit changed.
 */
public interface LoadObserver {
    void onPrecipitationUnitChanged();
}
