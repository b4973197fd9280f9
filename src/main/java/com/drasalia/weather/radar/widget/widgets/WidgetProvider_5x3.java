/*
 * Draws the three-row weather widget for one widget id. updateWidget reads the stored address
 * position, lets WidgetAddressNavigator clamp and save it, and fills a RemoteViews layout from the
 * weather stored for that address. When no weather is stored, it shows "--" placeholders and, if a
 * refresh is due and the network is up, calls fetchWeather and switches to the refresh animation.
 * Without any saved address it shows createErrorViews instead. Every path ends by pushing the
 * views through AppWidgetManager.
 */
package com.drasalia.weather.radar.widget.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {


    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }


    @Override
    public int getLayoutId(Context context){
        // The checks run in a fixed order and the first match wins. If both the Note8 and S8
        // checks hold, the Note8 layout is used.
        if (isNote8Layout(context))
            return R.layout.view_widget_5x3_note8;
        else if (isS8Layout(context))
            return R.layout.view_widget_5x3_s8;
        else if (isHighlightLayout(context))
            return R.layout.view_widget_5x3_hl;
        else
            return R.layout.view_widget_5x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        boolean isLoading = false;
        // The inherited navigator is created on first use and reused after that.
        if (addressNavigator == null) addressNavigator = new WidgetAddressNavigator();

        WeatherEntity weatherCache;
        // A missing entry reads as -1, and selectAddress clamps it to 0. Because selectAddress
        // also saves the result, a widget has a stored entry after drawing once, as long as any
        // address exists.
        int addressPosition = WidgetHelper.getWidgetAddressPosition(context, widgetId);


        Address address = addressNavigator.selectAddress(context, addressPosition, widgetId);


        // Built before the null check, so on the error path this object is discarded.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {

            remoteViews = createErrorViews(context, widgetId);
        } else {
            String address_id = ApplicationModules.getAddressId(address);

            weatherCache = addressNavigator.getWeatherForAddress(context, address);

            // These times come from the device clock. When weather is stored, they are overwritten
            // below using the location's time offset.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateText(context, TimeZone.getDefault().getID()));

            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));


            if (weatherCache != null) {
                int timeOffset = getTimeOffset(address, weatherCache);
                // The first daily entry supplies today's sunrise, sunset, maximum and minimum. The
                // daily list must hold at least one entry.
                DataDay currWeatherData = weatherCache.getDaily().getData().get(0);

                remoteViews.setTextViewText(R.id.tv_widget_date, formatDateText(context, weatherCache.getTimezone()));

                // Humidity is a fraction, so 0.63 becomes "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherCache.getCurrently().getHumidity() * 100)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weatherCache.getCurrently().getUvIndex()));



                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.getSummaryText(weatherCache.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getSummaryIconResource(weatherCache.getCurrently().getSummary(), weatherCache.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, weatherCache.getCurrently().getIcon()));

                if (timeFormat.equals("12h")) {
                    // Sunrise and sunset are multiplied by 1000L to turn seconds into
                    // milliseconds, and the L makes the product a long.
                    remoteViews.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTimestamp(currWeatherData.getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTimestamp(currWeatherData.getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatTime(timeOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTimestamp(currWeatherData.getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTimestamp(currWeatherData.getSunsetTime() * 1000L, timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                }



                // Values are treated as Fahrenheit: they are shown as they are under "F" and go
                // through toCelsius for "C". The value is rounded to a whole degree before the
                // conversion and rounded again after it.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherCache.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherCache.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherCache.getDaily().getData().get(0).getTemperatureMin())))));

                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherCache.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherCache.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherCache.getDaily().getData().get(0).getTemperatureMin()))));

                }
                // Clears any bitmap earlier set on the upper background view, so it does not stay
                // over the resource background set above.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                // Builds "(<type>) N%". A probability string of "0.5" gives 50, and null is read
                // as "0". When the string does not parse, the catch appends 0 instead.
                StringBuilder precipitationType = new StringBuilder();
                precipitationType.append("(");
                precipitationType.append(WeatherUtils.getPrecipTypeText(context, weatherCache.getCurrently().getPrecipType()));
                precipitationType.append(")");
                try {
                    precipitationType.append(" ");
                    precipitationType.append(
                            (int) (100 * Float.parseFloat(weatherCache.getCurrently().getPrecipProbability() == null ? "0" : weatherCache.getCurrently().getPrecipProbability()))
                    );
                } catch (NumberFormatException ex) {
                    precipitationType.append(" 0");
                }
                precipitationType.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability,precipitationType.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherCache.getCurrently().getWindSpeed()));

                // The weather is passed to cacheWeather only after it has been drawn.
                cacheWeather(context, address, weatherCache);
            } else {

                // A fetch starts only when the address's two-minute wait has passed and a network
                // is connected. Otherwise only the placeholders below are shown.
                if (WidgetHelper.isRefreshDue(address_id) && UtilsLib.isNetworkConnect(context)) {

                    isLoading = true;
                    fetchWeather(context, address);
                }


                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability,"--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getSummaryIconResource(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

            }


            // Actions are bound on the weather path and on the placeholder path alike.
            bindActions(context, remoteViews, widgetId);
            WeatherUtils.resetWidgetState(context, widgetId);


            // Next/previous arrows are hidden when addressCount is at most 1.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }


            // updateRefreshState does not receive remoteViews. In this draw, only the isLoading
            // branch below changes the refresh icon's visibility.
            updateRefreshState(context, widgetId);
            if (isLoading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

            }
            // Binds address-specific actions last, after all views are set.
            bindAddressActions(context, remoteViews, widgetId, address);
        }

        // Runs for the error views as well as the normal ones.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }


    @Override
    public int getRowCount() {
        // Tells the base provider this widget has three rows. The 5x4 variant returns 4.
        return 3;
    }
}
