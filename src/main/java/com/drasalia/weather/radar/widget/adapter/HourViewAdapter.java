/*
 * Binds a list of DataHour entries to rows inflated from item_hour_view, one row per list
 * position. Each row shows a condition icon, a rounded temperature, a clock time, and a
 * precipitation icon with its percentage. The unit, clock format and time zone offset are set in
 * the constructor and applied to every row on each bind. The constructor stores the list reference
 * as given, so getItemCount and onBindViewHolder read whatever the list holds at the moment they
 * run.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.weather.presenters.Marker;
import com.drasalia.weather.radar.widget.weather.presenters.ViewToggleListener;

import java.util.ArrayList;

public class HourViewAdapter extends RecyclerView.Adapter<HourViewAdapter.HourViewHolder> {
    protected Context context;
    private ViewToggleListener settings;
    private ArrayList<DataHour> hours;
    private boolean use12HourClock;
    private boolean fahrenheit;
    /**
     * Passed to TimeFormatter with every timestamp. The zero default is always overwritten by the
     * constructor.
     */
    private int timeZoneOffset = 0;
    private Marker forecastSettings;

    public HourViewAdapter(Context context,
                           ArrayList<DataHour> hours,
                           int timeZoneOffset,
                           boolean fahrenheit,
                           boolean use12HourClock,
                           ViewToggleListener settings,
                           Marker forecastSettings) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.fahrenheit = fahrenheit;
        this.settings = settings;
        this.forecastSettings = forecastSettings;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself;
        // passing the parent still lets the layout root's parameters resolve.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        // The true flag is passed on to WeatherUtils.getWeatherIcon together with the hour's
        // summary and icon code, and the result is used as a drawable resource id.
        int resource = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon(), true);
        holder.iconView.setImageResource(resource);
        // When fahrenheit is set, the stored temperature is shown unconverted. Otherwise it goes
        // through WeatherUtils.convertTemperature. Both are rounded, so 21.5 shows as 22.
        if (fahrenheit)
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        else
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertTemperature(hour.getTemperature()))));

        // Hour times are in seconds, and multiplying by 1000L yields milliseconds as a long. For
        // example, 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow. HH:mm gives
        // a 24-hour time, and hh:mm a gives a 12-hour time with an AM/PM marker.
        if (!use12HourClock) {
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));

        }

        StringBuilder stringBuilder = new StringBuilder();

        // Precipitation probability is a fraction; shown as a whole percentage
        try {
            // A null probability is parsed as "0", giving 0%. The int cast truncates, so "0.25"
            // gives 25 but "0.999" gives 99, not 100.
            stringBuilder.append((int) (Float.parseFloat((hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability())) * 100));
        } catch (NumberFormatException e) {
            // Any text Float.parseFloat rejects is shown as 0% instead of aborting the bind.
            stringBuilder.append("0");
        }

        stringBuilder.append("%");
        // Both views are set on every bind because holders are recycled and would otherwise keep a
        // previous hour's values.
        holder.rainIconView.setImageResource(WeatherUtils.getPrecipTypeIcon(hour.getPrecipType()));
        holder.rainProbabilityText.setText(stringBuilder.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText,
                temperatureText,
                rainProbabilityText;
        public ImageView iconView, rainIconView;
        private LinearLayout hourLayout;

        /**
         * Views are looked up once per holder so that binding does not repeat findViewById. Each
         * cast assumes the ids in item_hour_view name views of those types.
         */
        public HourViewHolder(View v) {
            super(v);
            hourText = (TextView) v.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) v.findViewById(R.id.tvTemperature);
            iconView = (ImageView) v.findViewById(R.id.iv_hourly_summary);
            rainProbabilityText = (TextView) v.findViewById(R.id.tv_hourly_rain_probability);
            rainIconView = (ImageView) v.findViewById(R.id.iv_hourly_rain_probability);
            hourLayout = (LinearLayout) v.findViewById(R.id.ll_hour);
        }
    }
}
