/*
 * Static shortcuts to register and unregister a wind-speed-unit observer on
 * WeatherRegistry.refreshRegistry; duplicate registrations are kept only once.
 */
package com.drasalia.weather.radar.widget.weather;

import com.drasalia.weather.radar.widget.weather.events.refresh.RefreshObserver;

/**
 * The wind speed unit subject of WeatherRegistry, under the name the lock screen uses.
 */
public class ForecastObserver {
    public static void register(RefreshObserver observer) {
        WeatherRegistry.refreshRegistry.register(observer);
    }

    public static void unregister(RefreshObserver observer) {
        WeatherRegistry.refreshRegistry.unregister(observer);
    }
}
