package com.drasalia.weather.radar.widget.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Feeds the guide pager one PagerWidgetGuideItem per step, building each page fragment from the
 * step at its position and reporting the list's current size as the page count.
 */
public class GuidePagerAdapter extends FragmentStatePagerAdapter {

    List<GuideStep> steps;

    public GuidePagerAdapter(FragmentManager fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return steps.size();
    }
}
