/*
 * Adapts either a day list or an hour list to ListView rows; the mode string chooses which, once,
 * at construction. getView dispatches on that mode and casts each item to DataDay or DataHour, so
 * the chosen list must hold only that type. Both row kinds format temperatures through
 * formatTemperature. Hour rows also format the clock time, swap in a moon icon on clear nights and
 * show the rain chance as a percentage.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;

import java.util.ArrayList;

/**
 * The rows of the daily and hourly forecast lists. In day mode one row per DataDay of the day
 * list, otherwise one row per DataHour of the hour list. Units and clock are fixed at
 * construction. Clear-night hours show the moon phase when one was given.
 */
public class ForecastAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Whichever of the two lists the mode picked. The other list is not kept.
     */
    private final ArrayList<Object> items;
    private final String timeZone;
    /**
     * Passed to TimeFormatter together with each hour's time.
     */
    private final int offset;
    private final boolean dayMode;
    private final boolean fahrenheit;
    private final boolean twelveHour;
    /**
     * The only field that can change after construction. A later change shows only on rows as they
     * are rebound.
     */
    private String moonPhase;

    public ForecastAdapter(Context context, ArrayList<Object> hours, ArrayList<Object> days, String timeZone,
                           int offset, String mode, boolean fahrenheit, boolean twelveHour) {
        this.context = context;
        // Calling equals on the constant makes a null mode safe. Any mode other than the day tag,
        // including null, gives hour mode.
        this.dayMode = WeatherRegistry.dayFragmentTag.equals(mode);
        this.items = dayMode ? days : hours;
        this.timeZone = timeZone;
        this.offset = offset;
        this.fahrenheit = fahrenheit;
        this.twelveHour = twelveHour;
    }

    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (dayMode) {
            return getDayView((DataDay) items.get(position), convertView, parent);
        }
        return getHourView((DataHour) items.get(position), convertView, parent);
    }

    private View getDayView(DataDay day, View row, ViewGroup parent) {
        // A recycled row is reused as it is. The mode never changes, so it always has the layout
        // this method inflates.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_day, parent, false);
        }
        ((TextView) row.findViewById(R.id.tvDayItem)).setText(WeatherUtils.formatDayName(day.getTime(), timeZone, context));
        ((ImageView) row.findViewById(R.id.ivIconDay)).setImageResource(WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon(), true));
        ((TextView) row.findViewById(R.id.tvMaxTemperature)).setText(formatTemperature(day.getTemperatureMax()));
        ((TextView) row.findViewById(R.id.tvMinTemperature)).setText(formatTemperature(day.getTemperatureMin()));
        return row;
    }

    private View getHourView(DataHour hour, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_forecast_hour, parent, false);
        }
        String pattern = twelveHour ? "hh:mm a" : "HH:mm";
        ((TextView) row.findViewById(R.id.tvHourItem)).setText(TimeFormatter.formatTime(hour.getTime() * 1000L, offset, pattern));
        int icon = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon(), true);
        // Only clear-night hours, and only when a phase was set, get the moon icon; the phase
        // string is parsed as a double.
        if (moonPhase != null && "clear-night".equals(hour.getIcon())) {
            icon = WeatherUtils.getMoonPhaseIcon(Double.parseDouble(moonPhase));
        }
        ((ImageView) row.findViewById(R.id.iv_hourly_summary)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.tvTemperature)).setText(formatTemperature(hour.getTemperature()));
        int chance;
        try {
            // The probability is a fraction string: "0.5" gives 50. A null value counts as "0",
            // and text that is not a number gives 0 through the catch.
            chance = (int) (Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100);
        } catch (NumberFormatException e) {
            chance = 0;
        }
        ((TextView) row.findViewById(R.id.tv_hourly_rain_probability)).setText(chance + "%");
        ((ImageView) row.findViewById(R.id.iv_hourly_rain_probability)).setImageResource(WeatherUtils.getPrecipTypeIcon(hour.getPrecipType()));
        return row;
    }

    // Temperatures are stored in Fahrenheit.
    private String formatTemperature(double temperature) {
        // Math.round rounds halves up, so 71.5 shows as "72°".
        return Math.round(fahrenheit ? temperature : WeatherUtils.toCelsius(temperature)) + "°";
    }
}
