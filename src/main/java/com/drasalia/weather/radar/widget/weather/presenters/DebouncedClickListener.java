/*
 * Bridges Butter Knife's DebouncingOnClickListener to an abstract hook: the base class filters
 * clicks, and each one it lets through reaches onDebouncedClick by way of doClick.
 */
package com.drasalia.weather.radar.widget.weather.presenters;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Lets one click through per frame, so a double tap does not open a screen twice.
 */
public abstract class DebouncedClickListener extends DebouncingOnClickListener {
    @Override
    public void doClick(View v) {
        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
