/*
 * A single callback, called by resumeRegistry in WeatherRegistry on each notifyChanged.
 */
package com.drasalia.weather.radar.widget.weather.events.resume;

/**
 * Told when the temperature unit changed.
 */
public interface ResumeObserver {
    void onTemperatureUnitChanged();
}
