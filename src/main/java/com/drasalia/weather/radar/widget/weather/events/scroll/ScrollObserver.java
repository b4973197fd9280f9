/*
 * A single callback, called by scrollRegistry in WeatherRegistry on each notifyChanged.
 */
package com.drasalia.weather.radar.widget.weather.events.scroll;

/**
 * Told when the pressure unit changed.
 */
public interface ScrollObserver {
    void onPressureUnitChanged();
}
