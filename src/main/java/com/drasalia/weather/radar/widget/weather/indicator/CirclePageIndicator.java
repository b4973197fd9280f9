/*
 * Overrides only the circle count and the page-to-circle mapping. Both are delegated to
 * WeatherPagerAdapter when the pager uses one, and fall back to the base behaviour of one circle
 * per page otherwise; measuring and drawing follow automatically.
 */
package com.drasalia.weather.radar.widget.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

import com.drasalia.weather.radar.widget.adapter.WeatherPagerAdapter;

/**
 * The home indicator: one circle per address, not per page, since the home pager adds a
 * wrap-around copy at each end.
 */
public class CirclePageIndicator extends CirclePageIndicatorLockScreen {
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getCount() {
        if (viewPager != null && viewPager.getAdapter() instanceof WeatherPagerAdapter) {
            // One circle per address; the two wrap-around pages are not counted.
            return ((WeatherPagerAdapter) viewPager.getAdapter()).getRealCount();
        }
        return super.getCount();
    }

    @Override
    protected int toCircleIndex(int page) {
        if (viewPager != null && viewPager.getAdapter() instanceof WeatherPagerAdapter) {
            // Maps any page, including a wrap-around copy, to its address, so the filled circle
            // matches the address being shown.
            return ((WeatherPagerAdapter) viewPager.getAdapter()).toAddressIndex(page);
        }
        return super.toCircleIndex(page);
    }
}
