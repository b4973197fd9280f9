/*
 * Three clock callbacks, each called on every registered listener by the shared TimeRegistry.
 */
package com.drasalia.weather.radar.widget.weather.events.lifecycle;

/**
 * Told about the clock: a minute passed, the 12h/24h format changed, the date format changed.
 */
public interface LifecycleListener {
    void updateDetailVisibility();

    void onTimeFormatChanged();

    void onDateFormatChanged();
}
