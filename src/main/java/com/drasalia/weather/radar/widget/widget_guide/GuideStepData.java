package com.drasalia.weather.radar.widget.widget_guide;

/**
 * Holds a step's title and icon resource ids plus its label.
 */
public class GuideStepData {

    public int titleResId;
    public int iconResId;
    public String label;

    public GuideStepData(int titleResId, String label, int iconResId) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.label = label;
    }
}
