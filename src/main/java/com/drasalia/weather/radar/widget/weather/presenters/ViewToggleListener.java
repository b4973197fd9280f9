/*
 * One callback passing a view and a boolean show flag.
 */
package com.drasalia.weather.radar.widget.weather.presenters;

import android.view.View;

/**
 * A tap on one of the lock screen's buttons.
 */
public interface ViewToggleListener {
    void onViewToggle(View view, boolean show);
}
