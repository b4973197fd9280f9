/*
 * Binds DataHour entries to compact rows from item_hourly, each showing a condition icon, a
 * localized time, and a precipitation icon with its percentage, but no temperature. Each bind also
 * resizes the time label and converts the width from dp to pixels through UtilsLib. The 24-hour
 * format uses 50dp, and the 12-hour format uses WeatherHomeFragment.hourItemWidth. The clock
 * format and time zone offset come from the constructor and apply to every row.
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
import com.drasalia.weather.radar.widget.fragments.WeatherHomeFragment;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.weather.presenters.Marker;
import com.drasalia.weather.radar.widget.weather.presenters.ViewToggleListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {
    public int hourWidth = 0;
    protected Context context;
    private ViewToggleListener settings;
    private ArrayList<DataHour> hours;
    private boolean twelveHour;
    private boolean fahrenheit;
    private int timeZoneOffset = 0;
    private Marker listener;

    public HourlyAdapter(Context context,
                         ArrayList<DataHour> hours,
                         int timeZoneOffset,
                         boolean fahrenheit,
                         boolean twelveHour,
                         ViewToggleListener settings,
                         Marker listener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.twelveHour = twelveHour;
        this.fahrenheit = fahrenheit;
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hourly, parent, false);
        return new HourlyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        // The cast requires hourText's parent in item_hourly to be a LinearLayout. This one params
        // object is edited in whichever branch runs and then reapplied below.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();
        int resource = WeatherUtils.getWeatherIcon(hour.getSummary(), hour.getIcon(), true);
        holder.iconView.setImageResource(resource);
        // The 12-hour format needs a wider time label
        if (!twelveHour) {
            // Width is assigned in both branches, so a recycled holder never keeps the width set
            // for the other clock format. Seconds times 1000L gives milliseconds as a long.
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.hourText.setText(TimeFormatter.formatLocalizedTime(context, hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, WeatherHomeFragment.hourItemWidth);
            // Lowercases the formatted time and strips every dot, so a marker such as "P.M." ends
            // up as "pm".
            holder.hourText.setText(TimeFormatter.formatLocalizedTime(context, hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        // Reapplying the params makes the label pick up the changed width; editing the object
        // alone does not request a new layout.
        holder.hourText.setLayoutParams(layoutParams);

        StringBuilder stringBuilder = new StringBuilder();

        // Precipitation probability is a fraction; shown as a whole percentage
        try {
            // A null value becomes "0", giving 0%, and "0.5" gives 50%. The int cast truncates, so
            // 0.999 shows as 99.
            stringBuilder.append((int) (Float.parseFloat((hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability())) * 100));
        } catch (NumberFormatException e) {
            // Unparseable text shows as 0% rather than failing the bind.
            stringBuilder.append("0");
        }

        stringBuilder.append("%");
        // Set on every bind so a recycled row drops the previous hour's icon and text.
        holder.rainIconView.setImageResource(WeatherUtils.getPrecipTypeIcon(hour.getPrecipType()));
        holder.rainProbabilityText.setText(stringBuilder.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText, rainProbabilityText;
        public ImageView iconView, rainIconView;
        private LinearLayout hourLayout;

        /**
         * Looks up each view once per holder; the casts assume item_hourly declares these ids with
         * these view types.
         */
        public HourlyViewHolder(View v) {
            super(v);
            hourText = (TextView) v.findViewById(R.id.tvHourItem);
            iconView = (ImageView) v.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) v.findViewById(R.id.ll_hour);
            rainProbabilityText = (TextView) v.findViewById(R.id.tv_hourly_rain_probability);
            rainIconView = (ImageView) v.findViewById(R.id.iv_hourly_rain_probability);
        }
    }
}
