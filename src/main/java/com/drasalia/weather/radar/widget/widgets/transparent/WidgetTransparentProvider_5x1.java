/*
 * Renders the 5x1 transparent weather widget, showing the address name, date, clock, summary text
 * and icon, and the current, maximum and minimum temperatures. updateWidget selects the widget's
 * address through the navigator. It fills these views from held weather data, or shows "--"
 * placeholders and may trigger a refresh, then pushes one RemoteViews to AppWidgetManager. Unlike
 * the 4x4 and 5x2 providers, it sets no humidity, UV, moon phase, precipitation or wind views.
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

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getLayoutId(Context context) {
        int layout;
        if (isNote8(context)) {
            layout = R.layout.view_widget_transparent_5x1_note8;
        } else if (isS8(context)) {
            layout = R.layout.view_widget_transparent_5x1_s8;
        } else if (isHlLayout(context)) {
            layout = R.layout.view_widget_transparent_5x1_hl;
        } else {
            layout = R.layout.view_widget_transparent_5x1;
        }
        return layout;
    }

    @Override
    public int getWidgetType() {
        // Returns 1, while the 5x2 and 4x4 providers return 2 and 4.
        return 1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created lazily on the first update and kept in the inherited field for
        // later calls.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int position = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);

        // The widget's stored position picks the address, and null leads to the no-address views.
        Address address = navigator.selectAddress(context, position, appWidgetId);

        // Set the values for the layout.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        float opacity = WidgetSettings.getOpacity(context);
        // Opacity is set on the layout-based views. If the address is null, those views are
        // replaced by getNoAddressViews below.
        applyOpacity(context, remoteViews, appWidgetId, opacity);

        if (address == null) {
            remoteViews = getNoAddressViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = navigator.getWeatherForAddress(context, address);

            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This device-time-zone date is a starting value that both branches below overwrite.
            remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, TimeZone.getDefault().getID()));

            boolean isRefreshUsed = false;

            if (weatherEntity != null) {
                // The base class derives this offset from the address and weather entity, and the
                // clock text below is formatted with it through TimeFormatter.
                int timeOffset = getTimeZoneAbsoluteCurrentTimeDifferent(address, weatherEntity);

                remoteViews.setTextViewText(R.id.tv_widget_date, getFormattedDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

                // Set the image resources
                remoteViews.setImageViewResource(R.id.iv_summary,
                        getWeatherIcon(weatherEntity.getCurrently().getSummary(),
                                weatherEntity.getCurrently().getIcon()));

                // Render the temperature depending upon the user preference
                if (temperatureUnit.equals("C")) {
                    // In Celsius mode the stored value is rounded, converted with
                    // WeatherUtils.toCelsius, and rounded again. Max and min are read from the
                    // first daily entry, so an empty daily list would fail with an index error.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Any unit other than exactly "C" lands here and shows the stored value as a
                    // whole number, e.g. 71.6 → "72".
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // Render the time depending upon the user preference
                if (timeFormat.equals("12h")) {
                    // In "12h" mode the hour and the AM/PM marker go to separate views. Any other
                    // format uses HH:mm and clears the marker view.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(timeOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(timeOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(timeOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // An update is scheduled only after real data is drawn, never from the placeholder
                // branch.
                scheduleUpdate(context, address, weatherEntity);
            } else {
                // A refresh is requested only if one is due for this address id and a network
                // connection exists, and only then is the animation flag set.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    // Request new data for this address
                    refreshWeather(context, address);
                    isRefreshUsed = true;
                }

                // With no weather, the date and time use the device clock via UtilsLib, and the
                // five text fields show "--" beside a fixed cloudy icon.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // Unlike the 4x4 provider, this one calls no bindWidgetViews or
            // WeatherUtils.updateWidgetInfo before onWidgetUpdated.
            onWidgetUpdated(context, appWidgetId);

            // Show the refresh animation while new data is loading
            if (isRefreshUsed) {
                // The refresh icon is hidden and its animated counterpart shown in the same
                // RemoteViews that updateAppWidget sends, so these calls must come before that
                // push.
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Binds the address actions onto the views just before the single push to
            // AppWidgetManager.
            bindAddressActions(context, remoteViews, appWidgetId, address);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
