/*
 * Static shortcuts that add or remove a clock listener on the single TimeRegistry, so callers need
 * not reach the registry field; registering twice is ignored.
 */
package com.drasalia.weather.radar.widget.weather;

import com.drasalia.weather.radar.widget.weather.events.lifecycle.LifecycleListener;

/**
 * The clock subject of WeatherRegistry, under the name the lock screen uses.
 */
public class AlertObserver {
    public static void register(LifecycleListener observer) {
        WeatherRegistry.alertObserver.register(observer);
    }

    public static void unregister(LifecycleListener observer) {
        WeatherRegistry.alertObserver.unregister(observer);
    }
}
