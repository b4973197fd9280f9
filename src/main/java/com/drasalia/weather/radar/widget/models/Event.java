/*
 * Enumerates the app event kinds, from dark background and address changes to app recreation.
 */
package com.drasalia.weather.radar.widget.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    RECREATE_APP,
    OPEN_NAV_MENU,
    CURRENT_ADDRESS_CHANGED,
    CHECK_AUTO_START_MANAGER;

    private Event() {
    }
}
