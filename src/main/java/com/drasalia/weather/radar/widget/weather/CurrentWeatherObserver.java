/*
 * Static shortcuts to register and unregister a temperature-unit observer on
 * WeatherRegistry.resumeRegistry; an observer registered twice is kept once, and removing an
 * absent one does nothing.
 */
package com.drasalia.weather.radar.widget.weather;

import com.drasalia.weather.radar.widget.weather.events.resume.ResumeObserver;

/**
 * The temperature unit subject of WeatherRegistry, under the name the lock screen uses.
 */
public class CurrentWeatherObserver {
    public static void register(ResumeObserver observer) {
        WeatherRegistry.resumeRegistry.register(observer);
    }

    public static void unregister(ResumeObserver observer) {
        WeatherRegistry.resumeRegistry.unregister(observer);
    }
}
