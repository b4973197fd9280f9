/*
 * Adds nothing to ScreenStateListener; it only gives that listener a lock-screen name.
 */
package com.drasalia.weather.radar.widget.weather.callback;

import com.drasalia.weather.radar.widget.weather.presenters.ScreenStateListener;

public interface LockScreenCloseCallback extends ScreenStateListener {
}
