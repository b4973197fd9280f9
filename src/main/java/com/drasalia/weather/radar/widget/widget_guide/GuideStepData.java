package com.drasalia.weather.radar.widget.widget_guide;

/**
 * Holds a widget preview card: the preview and background image resource ids plus its label.
 */
public class GuideStepData {

    public int widgetPreviewResId;
    public int backgroundPreviewResId;
    public String label;

    public GuideStepData(int widgetPreviewResId, String label, int backgroundPreviewResId) {
        this.widgetPreviewResId = widgetPreviewResId;
        this.backgroundPreviewResId = backgroundPreviewResId;
        this.label = label;
    }
}
