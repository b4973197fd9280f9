/*
 * Wraps a fragment in a WeakReference, so a FragmentRef alone does not keep that fragment from
 * being garbage collected.
 */
package com.drasalia.weather.radar.widget.weather.presenters;

import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a fragment.
 */
public class FragmentRef {
    private final WeakReference<Fragment> fragment;

    public FragmentRef(Fragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }
}
