/*
 * A single callback, called by refreshRegistry in WeatherRegistry on each notifyChanged.
 */
package com.drasalia.weather.radar.widget.weather.events.refresh;

/**
 * Told when the wind-speed unit changed.
 */
public interface RefreshObserver {
    void onWindSpeedUnitChanged();
}
