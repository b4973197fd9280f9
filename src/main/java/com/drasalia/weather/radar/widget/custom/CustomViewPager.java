/*
 * A ViewPager subclass that only forwards the two standard constructors, so it behaves exactly
 * like ViewPager and can be declared in layouts.
 */
package com.drasalia.weather.radar.widget.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home screen's address pager.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
