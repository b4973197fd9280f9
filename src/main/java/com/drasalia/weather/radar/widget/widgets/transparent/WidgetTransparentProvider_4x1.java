/*
 * Renders the compact transparent weather widget for one widget id. It resolves the chosen
 * address, fills a RemoteViews with the date, clock, current summary and today's high and low, and
 * pushes it through AppWidgetManager. The layout variant comes from getLayoutId, which picks it
 * through device checks. Data comes from addressNavigator, an inherited field created on first use
 * and reused by later updates. When no weather is stored, the widget shows placeholders and, if a
 * refresh is due and the network is up, requests new data and shows a loading animation; the
 * inherited temperatureUnit and timeFormat fields steer the formatting.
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

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {
    @Override
    public int getLayoutId(Context context) {
        // Checks run in the order Note8, S8, highlight, so a device matching more than one gets
        // the first match; otherwise the plain 4x1 layout is used.
        return isNote8(context) ? R.layout.view_widget_transparent_4x1_note8
                : isS8(context) ? R.layout.view_widget_transparent_4x1_s8
                        : isHighlight(context) ? R.layout.view_widget_transparent_4x1_hl : R.layout.view_widget_transparent_4x1;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String nameTimeZone;
        Address address;
        WeatherEntity weather;
        RemoteViews rv;
        // Created on the first update and kept in the inherited field, so later updates reuse the
        // same navigator.
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }
        // Reads the address slot stored for this widget id; selectAddress turns it into an
        // Address, and a null result leads to the empty views below.
        int addressLocationIdx = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
        address = addressNavigator.selectAddress(context, addressLocationIdx, appWidgetId);
        // Becomes true only when a weather request is sent, and later decides whether the refresh
        // icon is swapped for the loading animation.
        boolean refreshed = false;
        rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        nameTimeZone = TimeZone.getDefault().getID();
        // Initial date in the device time zone; it is overwritten with the weather's zone once
        // weather is known.
        rv.setTextViewText(R.id.tv_widget_date, this.formatDate(context, nameTimeZone));
        this.applyWidgetSettings(context, rv, appWidgetId, WidgetSettings.getOpacity(context));


        if (address == null) {
            // The empty views replace rv entirely, so the date and opacity settings applied above
            // are not part of this result.
            rv = createTransparentEmptyViews(context, appWidgetId);
        } else {
            // Key used below to decide whether a new request for this address is due.
            String addressId = ApplicationModules.getAddressId(address);
            weather = addressNavigator.getWeatherForAddress(context, address);
            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) {
                // This offset feeds every TimeFormatter call, so the clock follows the address
                // data, unlike the fallback branch, which formats the device's current time.
                int timeOffset = getTimestamp(address, weather);
                nameTimeZone = TimeZone.getDefault().getID();
                rv.setTextViewText(R.id.tv_widget_date, formatDate(context, weather.getTimezone()));
                rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                rv.setImageViewResource(R.id.iv_summary, getSummaryIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // Only the exact string "C" selects conversion; the raw value is rounded,
                // converted, then rounded again, so 71.6 becomes 72 before convertToCelsius sees
                // it. get(0) takes the first daily entry and needs a non-empty list.
                if (temperatureUnit.equals("C")) {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Any other unit shows the raw values as whole numbers.
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // "12h" splits the clock into hh:mm and a separate AM/PM marker from pattern a;
                // any other value uses 24-hour HH:mm and blanks the marker field.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(timeOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, TimeFormatter.format(timeOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(timeOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
                // Stores the weather just rendered for this address.
                cacheWeather(context, address, weather);
            } else {
                // Both conditions must hold; without a due refresh or a connection, only the
                // placeholders below are shown and refreshed stays false.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherForAddress(context, address);
                    refreshed = true;
                }
                // Without weather there is no location zone, so the device zone is used again.
                rv.setTextViewText(R.id.tv_widget_date, this.formatDate(context, nameTimeZone));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                // A fixed cloudy icon stands in for the unknown summary.
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    // The clock falls back to the device's current time.
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // Runs for both the weather and placeholder cases, before the views are pushed.
            this.onWidgetUpdated(context, appWidgetId);
            // Show the loading animation while new weather data is requested
            if (refreshed) {
                // Hides the static icon so only the animated one is visible.
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Applied last, after all text is set, for the selected address.
            applyAddressSettings(context, rv, appWidgetId, address);
        }
        // A single push covers every path, including the empty views.
        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }

    @Override
    public int getWidgetSize() {
        // Size code for this variant; the 4x2 and 4x3 providers return 2 and 3.
        return 1;
    }

}
