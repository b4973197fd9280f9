/*
 * Turns a list of daily forecasts into RecyclerView rows showing the day name, a weather icon and
 * the min and max temperature. The list, time zone, unit choice and listeners are fixed in the
 * constructor. onBindViewHolder formats each row, and when a click listener exists it makes the
 * day name a link whose taps go through onDayClicked to that listener with the row's position.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.weather.presenters.ItemClickListener;
import com.drasalia.weather.radar.widget.weather.presenters.ViewToggleListener;

import java.util.ArrayList;

/**
 * Binds one row per DataDay from the list passed in. The list is kept by reference, so
 * getItemCount and binding always read its current contents.
 */
public class DailyTemperatureAdapter extends RecyclerView.Adapter<DailyTemperatureAdapter.DayViewHolder> {
    protected Context context;
    private ViewToggleListener settingsProvider;
    private ArrayList<DataDay> days;
    /**
     * Passed to formatDayName so that the day name follows the place's zone.
     */
    private String timeZone;
    /**
     * True shows the stored values as they are; false shows them passed through
     * convertTemperature.
     */
    private boolean fahrenheit;
    /**
     * May be null. Then day names are plain text and get no click handler.
     */
    private ItemClickListener clickListener;

    public DailyTemperatureAdapter(Context context,
                                 ArrayList<DataDay> days,
                                 String timeZone,
                                 boolean fahrenheit,
                                 ViewToggleListener settingsProvider,
                                 ItemClickListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.fahrenheit = fahrenheit;
        this.settingsProvider = settingsProvider;
        this.clickListener = clickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        // position must be a valid index into days. Binding an index past its end throws.
        DataDay day = days.get(position);
        // The name is built once. It is then either wrapped in u tags and parsed as HTML, using
        // the flag overload on N and later since older releases lack it, or set as plain text.
        String dayName = WeatherUtils.formatDayName(day.getTime(), timeZone, context);

        // Clickable day names are shown underlined
        if (clickListener != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.dayText.setText(Html.fromHtml("<u>" + dayName + "</u>", Html.FROM_HTML_MODE_LEGACY));
            else holder.dayText.setText(Html.fromHtml("<u>" + dayName + "</u>"));

        else holder.dayText.setText(dayName);
        // The icon is chosen from both the summary text and the icon code.
        int iconId = WeatherUtils.getWeatherIcon(day.getSummary(), day.getIcon(), true);
        holder.iconView.setImageResource(iconId);
        // Math.round returns long and rounds halves up, so 9.5 becomes 10 and -0.4 becomes 0. The
        // padding checks below test these rounded values.
        long min = Math.round(day.getTemperatureMin()),
                max = Math.round(day.getTemperatureMax()),
                maxC = Math.round(WeatherUtils.convertTemperature(day.getTemperatureMax())),
                minC = Math.round(WeatherUtils.convertTemperature(day.getTemperatureMin()));

        // Single-digit non-negative temperatures get a leading zero
        if (fahrenheit) {
            // The test uses the rounded value, so 4.2 shows as "04", 9.6 shows as "10" with no
            // padding, and -3 shows as "-3".
            if (min < 10 && min >= 0)
                holder.minTemperatureText.setText("0" + Math.round(day.getTemperatureMin()));
            else holder.minTemperatureText.setText("" + Math.round(day.getTemperatureMin()));
            // The max is padded the same way: a max of 12.4 rounds to 12 and shows as "12".
            if (max < 10 && max >= 0)
                holder.maxTemperatureText.setText("0" + Math.round(day.getTemperatureMax()));
            else holder.maxTemperatureText.setText("" + Math.round(day.getTemperatureMax()));
        } else {
            // This branch writes the converted values, not the stored ones.
            if (maxC < 10 && maxC >= 0)
                holder.maxTemperatureText.setText("0" + Math.round(WeatherUtils.convertTemperature(day.getTemperatureMax())));
            else holder.maxTemperatureText.setText("" + Math.round(WeatherUtils.convertTemperature(day.getTemperatureMax())));
            // Example: a converted min of -0.4 rounds to 0, passes the test, and shows as "00".
            if (minC < 10 && minC >= 0)
                holder.minTemperatureText.setText("0" + Math.round(WeatherUtils.convertTemperature(day.getTemperatureMin())));
            else holder.minTemperatureText.setText("" + Math.round(WeatherUtils.convertTemperature(day.getTemperatureMin())));
        }

        // The click handler is attached only when a listener was given. It captures the position
        // as it was when this row was bound.
        if (clickListener != null) {
            holder.dayText.setOnClickListener(view -> {
                // The tapped view is the day text, and it is forwarded with the captured position.
                onDayClicked(position, view);
            });
        }
    }

    /**
     * The null check repeats so the method also holds if it is called from elsewhere. The third
     * argument is always false here.
     */
    private void onDayClicked(int position, View view) {
        if (clickListener != null) {
            clickListener.onItemClick(view, position, false);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the caller's list, so whoever changes that list must notify the
        // adapter.
        return days.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no view searches.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView maxTemperatureText;
        public TextView minTemperatureText;
        public ImageView iconView;
        public RelativeLayout rowLayout;

        public DayViewHolder(View v) {
            super(v);
            dayText = (TextView) v.findViewById(R.id.tvDayItem);
            minTemperatureText = (TextView) v.findViewById(R.id.tvMinTemperature);
            maxTemperatureText = (TextView) v.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) v.findViewById(R.id.ivIconDay);
            rowLayout = (RelativeLayout) v.findViewById(R.id.rl_day);
        }
    }
}
