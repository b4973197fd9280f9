/*
 * Renders a 5x4 home-screen widget with current conditions for the address at the widget's stored
 * position: time, date, summary, icon, moon phase, temperatures, humidity, UV index, precipitation
 * and wind. updateWidget resolves the address through the inherited addressNavigator, fills the
 * device-specific layout from loaded WeatherEntity data or from dash placeholders, and hands the
 * views to AppWidgetManager. With no loaded weather, a due refresh and a network connection, it
 * requests weather and shows the animated refresh icon. Besides the size update it also applies
 * the widget theme through WeatherUtils.updateWidgetTheme.
 */
package com.drasalia.weather.radar.widget.widgets.transparent;

import android.app.Dialog;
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

/**
 * Implementation of App Widget functionality.
 */
public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first matching device check decides the layout, so Note8 is tested before S8 and HL
        // and everything else falls through to the default layout.
        if (isNote8Device(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        }
        if (isS8Device(context)) {
            return R.layout.view_widget_transparent_5x4_s8;
        }
        if (isHlDevice(context)) {
            return R.layout.view_widget_transparent_5x4_hl;
        }
        return R.layout.view_widget_transparent_5x4;
    }

    @Override
    public int getRowSpan() {
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean show;
        // Built lazily on the first update and reused by later updates of this provider instance.
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }
        // Stored address position for this widget, turned by selectAddress into the Address shown,
        // or null when none is available.
        int pageIndex = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressNavigator.selectAddress(context, pageIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // When the address is null the layout prepared here is replaced below by
        // createTransparentEmptyViews, so the opacity only reaches the address branch.
        applyWidgetOpacity(context, views, appWidgetId, WidgetSettings.getOpacity(context));
        if (address == null) {
            views = createTransparentEmptyViews(context, appWidgetId);
        } else {

            // Used only to check whether a refresh is due when no weather is loaded.
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = addressNavigator.getWeatherForAddress(context, address);
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_date, formatWidgetDate(context, TimeZone.getDefault().getID()));
            if (weather != null) {
                show = false;
                int time = getLocalTime(address, weather);
                // Overwrites the device-zone date set above with the date in the forecast's time
                // zone.
                views.setTextViewText(R.id.tv_widget_date, formatWidgetDate(context, weather.getTimezone()));
                views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                // Humidity times 100, rounded: 0.82 becomes 82 and shows "82%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weather.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, resolveSummaryIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

                // Index 0 of the daily data feeds the moon phase, parsed from a string, and the
                // max and min temperatures, so at least one daily entry must exist here.
                views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.moonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // "C" rounds, converts with convertToCelsius and rounds again; other units display
                // the rounded stored value.
                if (this.temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // In 12-hour mode the AM/PM marker gets its own view; in 24-hour mode that view is
                // emptied. Both use the local time from getLocalTime.
                if (this.timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(time, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, TimeFormatter.format(time, "a"));
                } else {
                    views.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(time, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // Produces "(type) N%": "0.25" gives 0.25 * 100 = 25 after the int cast, a null
                // probability counts as "0", and a string that fails to parse is caught and
                // written as 0.
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                sb.append(WeatherUtils.formatPrecipType(context, weather.getCurrently().getPrecipType()));
                sb.append(")");
                try {
                    sb.append(" ");
                    sb.append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    sb.append(" 0");
                }
                sb.append("%");
                views.setTextViewText(R.id.tv_rain_probability, sb.toString());
                views.setTextViewText(R.id.tv_wind, formatWind(context, weather.getCurrently().getWindSpeed()));
                updateWeather(context, address, weather);


            } else {
                // A weather request is sent only when this address id is due for refresh and the
                // network is connected; show then turns on the refresh animation below.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeather(context, address);
                    show = true;
                } else {
                    show = false;
                }

                // With no forecast, the date and time fall back to the device clock.
                views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);


                if (this.timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }

            }


            // Runs for either branch once an address exists: click intents, size and theme updates
            // and the next scheduled update, followed by the refresh icon swap and the address
            // views.
            applyClickIntents(context, views, appWidgetId);
            WeatherUtils.updateWidgetSize(context, appWidgetId);
            WeatherUtils.updateWidgetTheme(context, appWidgetId);
            Dialog mDialogWidgetSetting = new Dialog(context);

            scheduleUpdate(context, appWidgetId);
            // Swaps the static refresh icon for its animation only when a request was started
            // above.
            if (show) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            applyWidgetAddress(context, views, appWidgetId, address);
        }
        // Pushes the filled layout, or the empty views when no address was found, for this widget
        // id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
