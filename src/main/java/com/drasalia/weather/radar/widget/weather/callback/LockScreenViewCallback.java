/*
 * Adds nothing to ViewToggleListener; it only gives that listener a lock-screen name.
 */
package com.drasalia.weather.radar.widget.weather.callback;

import com.drasalia.weather.radar.widget.weather.presenters.ViewToggleListener;

public interface LockScreenViewCallback extends ViewToggleListener {
}
