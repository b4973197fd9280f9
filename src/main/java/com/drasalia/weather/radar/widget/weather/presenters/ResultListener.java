/*
 * One callback carrying a boolean value and a String source.
 */
package com.drasalia.weather.radar.widget.weather.presenters;

/**
 * Tells the other screen that the lock screen was turned on or off, and from where.
 */
public interface ResultListener {
    void onResult(boolean value, String source);
}
