/*
 * Sits between the ViewPager and an optional outer listener. Only onPageSelected turns the page
 * into an address index; scroll positions and states pass through raw. unboundPage carries a
 * pending bind from onPageSelected to the next onPageScrolled for that page. The pager has the
 * number of addresses plus two pages, where page 0 and the last page are the wrap-around copies.
 */
package com.drasalia.weather.radar.widget.weather.customview;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;

import com.drasalia.weather.radar.widget.adapter.WeatherPagerAdapter;
import com.drasalia.weather.radar.widget.models.location.Address;

import java.util.ArrayList;

/**
 * Page events of the home pager. A selected page is bound to its address, and the listener is
 * told the address index. With more than one address, the pager coming to rest on a
 * wrap-around copy jumps to the real page of the same address. A page selected before the pager's
 * first layout has no fragment yet: it is bound when the layout scrolls to it.
 */
public class PageChangeHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager pager;
    private final WeatherPagerAdapter adapter;
    private final ArrayList<Address> addresses;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Starts at 0, so the first scroll callback on page 0 binds that page; -1 means no bind is
     * pending.
     */
    private int unboundPage = 0;

    public PageChangeHandler(ViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Cleared before binding, so each pending page is bound exactly once.
        if (position == unboundPage) {
            unboundPage = -1;
            adapter.bindFragment(position);
        }
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Before the first layout, the bind below may find no fragment, so the page is kept for
        // onPageScrolled; once laid out, nothing is pending.
        unboundPage = ViewCompat.isLaidOut(pager) ? -1 : position;
        adapter.bindFragment(position);
        if (listener != null) {
            listener.onPageSelected(adapter.toAddressIndex(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // For example, with 3 addresses the pages are 0 to 4: resting on 0 jumps to 3 and resting
        // on 4 jumps to 1, both without animation.
        if (state == ViewPager.SCROLL_STATE_IDLE && addresses.size() > 1) {
            int page = pager.getCurrentItem();
            if (page == 0) {
                pager.setCurrentItem(addresses.size(), false);
            } else if (page == addresses.size() + 1) {
                pager.setCurrentItem(1, false);
            }
        }
        // The outer listener receives the raw state after any jump has been requested.
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
