/*
 * Lists daily forecasts in a RecyclerView. Each row shows the short weekday name in the given time
 * zone, a summary icon, a precipitation type icon and the precipitation probability as a whole
 * percentage. The framework callbacks delegate to createHolder and bindHolder. Only the weekday
 * text is clickable, and it reports the row position to the listener when one was supplied.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.weather.presenters.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private ItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DailyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone, ItemClickListener listener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.listener = listener;
    }

    public DailyViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyViewHolder(view);
    }

    public void bindHolder(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);

        // The day's time is in seconds and is scaled to milliseconds; the "EEE" pattern gives an
        // abbreviated day name such as "Mon".
        String dateStr = WeatherUtils.formatDate(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayOfWeekView.setText(dateStr);
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIconRes(day.getSummary(), day.getIcon(), true));
        float rain = 0;
        try
        {
            // A null probability is read as "0", and text that is not a number also ends up as 0
            // through the catch below.
            rain = Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability());
        }
        catch(NumberFormatException ne)
        {
            rain  = 0;
        }
        StringBuilder builder = new StringBuilder();
        // The probability is a fraction, so "0.5" shows as "50%"; the int cast truncates rather
        // than rounds.
        builder.append((int) (rain * 100)).append("%");

        holder.rainTypeIcon.setImageResource(WeatherUtils.getPrecipTypeIconRes(day.getPrecipType()));
        holder.rainPercentView.setText(builder.toString());
        holder.dayOfWeekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps on the weekday do nothing.
                if (listener != null)
                    listener.onItemClick(v, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayOfWeekView;
        public ImageView summaryIcon;
        public TextView rainPercentView;
        public ImageView rainTypeIcon;

        public DailyViewHolder(View v) {
            super(v);
            dayOfWeekView = (TextView) v.findViewById(R.id.tv_day_of_week);
            summaryIcon = (ImageView) v.findViewById(R.id.iv_summary);
            rainPercentView = (TextView) v.findViewById(R.id.tv_hourly_rain_probability);
            rainTypeIcon = (ImageView) v.findViewById(R.id.iv_hourly_rain_probability);
        }
    }
}
