/*
 * Renders the 5x2 transparent weather widget for one widget id, showing the address name, date,
 * clock, summary, temperatures, humidity, UV index, moon phase, precipitation and wind.
 * updateWidget resolves the widget's address through the navigator and asks it for weather held
 * for that address. With data present, it fills every view from the current conditions and the
 * first daily entry and schedules the next update. Without data, it writes "--" placeholders and
 * may start a refresh, showing the refresh animation. The finished RemoteViews is pushed once to
 * AppWidgetManager.
 */
package com.drasalia.weather.radar.widget.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.widgets.WidgetAddressNavigator;
import com.drasalia.weather.radar.widget.widgets.WidgetHelper;
import com.drasalia.weather.radar.widget.widgets.WidgetSettings;
import com.drasalia.weather.radar.widget.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getLayoutId(Context context) {
        int layout;
        if (isNote8(context)) {
            layout = R.layout.view_widget_transparent_5x2_note8;
        } else if (isS8(context)) {
            layout = R.layout.view_widget_transparent_5x2_s8;
        } else if (isHlLayout(context)) {
            layout = R.layout.view_widget_transparent_5x2_hl;
        } else {
            layout = R.layout.view_widget_transparent_5x2;
        }
        return layout;
    }

    @Override
    public int getWidgetType() {
        // Returns 2, separating this provider from the 5x1 (1) and 4x4 (4) providers.
        return 2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Creates the inherited navigator on first use, and later updates reuse it.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The position stored for this widget id decides which address selectAddress yields; null
        // selects the no-address views.
        int position = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);

        Address address = navigator.selectAddress(context, position, appWidgetId);

        // Set the values for the layout.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        float opacity = WidgetSettings.getOpacity(context);
        // Opacity is applied to the layout views here. The no-address branch discards these views
        // for the ones from getNoAddressViews.
        applyOpacity(context, remoteViews, appWidgetId, opacity);

        if (address == null) {
            remoteViews = getNoAddressViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = navigator.getWeatherForAddress(context, address);

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Starts with a date in the device's default time zone, which the data branch replaces
            // with the weather's time zone and the placeholder branch with device-clock text.
            remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));

            boolean isRefreshUsed = false;

            if (weatherEntity != null) {
                // The offset comes from the base class, based on the address and the weather
                // entity, and drives each TimeFormatter call below.
                int timeOffset = getTimeZoneAbsoluteCurrentTimeDifferent(address, weatherEntity);

                remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is stored as a fraction and shown as a rounded percent, e.g. 0.63 → 63
                // → "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));

                // Set the image resources
                remoteViews.setImageViewResource(R.id.iv_summary,
                    getWeatherIcon(weatherEntity.getCurrently().getSummary(),
                    weatherEntity.getCurrently().getIcon()));
                // The moon phase is parsed from text with Double.parseDouble, so a non-numeric
                // value throws NumberFormatException out of updateWidget. The icon is then chosen
                // by WeatherUtils.getMoonPhaseIcon.
                double moonPhase = Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase());
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(moonPhase));

                // Render the temperature depending upon the user preference
                if (temperatureUnit.equals("C")) {
                    // The stored value is rounded before WeatherUtils.toCelsius and rounded again
                    // after it. Max and min use the first daily entry.
                    remoteViews.setTextViewText(R.id.tv_temp,
                            String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Used for any temperatureUnit other than exactly "C": the stored value is
                    // rounded to a whole number, e.g. 71.6 → "72".
                    remoteViews.setTextViewText(R.id.tv_temp,
                            String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Render the time depending upon the user preference
                if (timeFormat.equals("12h")) {
                    // Only "12h" gives the 12-hour clock with a separate AM/PM view. The 24-hour
                    // path writes an empty string into that view.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(timeOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // The text has the form "(<precip type>) <percent>%", e.g. probability "0.5" → 0.5
                // × 100 = 50 → "(<type>) 50%".
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("(");
                strBuilder.append(WeatherUtils.getPrecipTypeText(context, weatherEntity.getCurrently().getPrecipType()));
                strBuilder.append(")");

                try {
                    strBuilder.append(" ");
                    // A null probability is treated as "0". The scaled value is truncated by the
                    // int cast, not rounded.
                    Float precipProbability = Float
                            .parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability());
                    strBuilder.append((int) (precipProbability * 100f));
                } catch (NumberFormatException e) {
                    // On unparsable text the percent falls back to 0, after the space already
                    // appended, giving "(<type>)  0%".
                    strBuilder.append(" 0");
                }
                strBuilder.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, strBuilder.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

                // Only the data branch schedules the next update; the placeholder branch does not.
                scheduleUpdate(context, address, weatherEntity);
            } else {
                // A refresh is requested only when WidgetHelper says one is due for this address
                // id and a network connection exists. Only that request sets isRefreshUsed.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    // Request new data for this address
                    refreshWeather(context, address);
                    isRefreshUsed = true;
                }

                // Without weather data, every value field shows "--", the summary icon is a fixed
                // cloudy drawable, and the date and clock follow the device clock.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // This provider calls onWidgetUpdated without the bindWidgetViews and
            // WeatherUtils.updateWidgetInfo calls that the 4x4 provider makes first.
            onWidgetUpdated(context, appWidgetId);

            // Show the refresh animation while new data is loading
            if (isRefreshUsed) {
                // These visibility changes are recorded on the RemoteViews that is pushed below,
                // so moving them after updateAppWidget would leave the widget without the
                // animation.
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Action bindings for the selected address are added last, then the views are sent in
            // one updateAppWidget call.
            bindAddressActions(context, remoteViews, appWidgetId, address);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
