/*
 * Formats chart temperatures as rounded whole degrees through one format method, both for the
 * value labels and for the marker shown at a highlighted point.
 */
package com.drasalia.weather.radar.widget.custom;

import android.content.Context;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The hourly chart's temperatures in whole degrees: as the value labels, and in the marker of a
 * highlighted point.
 */
public class ChartMarkerView extends MarkerView implements IValueFormatter {
    private final TextView valueText;

    public ChartMarkerView(Context context) {
        super(context, R.layout.view_chart_marker);
        valueText = (TextView) findViewById(R.id.tv_chart_marker);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The text is set before super, whose pass measures and lays out the marker, so the size
        // fits the new content.
        valueText.setText(format(e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return format(value);
    }

    private static String format(float value) {
        // Math.round on a float rounds halves up: 21.5 gives "22°" and -0.5 gives "0°".
        return Math.round(value) + "°";
    }
}
