/*
 * Three callbacks with no arguments; an implementer learns only which one was called.
 */
package com.drasalia.weather.radar.widget.weather.presenters;

/**
 * Touch and unlock events of the lock screen pages, handled by the service that shows them.
 */
public interface ScreenStateListener {
    void onShow();

    void onHide();

    void onReset();
}
