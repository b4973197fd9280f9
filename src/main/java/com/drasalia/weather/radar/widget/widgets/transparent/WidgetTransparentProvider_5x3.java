/*
 * Renders a 5x3 home-screen widget with the current conditions for the address at the widget's
 * stored position: time, date, summary, icon, moon phase, temperatures, humidity, UV index,
 * precipitation and wind. updateWidget selects the address through the inherited addressNavigator,
 * fills the layout from loaded WeatherEntity data or from placeholders, then pushes the result
 * through AppWidgetManager. When no weather is loaded and a refresh is due with a network
 * connection, it requests weather and swaps the refresh icon for its animated version.
 * temperatureUnit, timeFormat and addressNavigator are inherited from BaseWidgetProvider.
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

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {


    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // Device checks run in order and the first match wins, so the Note8 layout takes
        // precedence over S8 and HL; any other device gets the default layout.
        if (isNote8Device(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        }
        if (isS8Device(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        }
        if (isHlDevice(context)) {
            return R.layout.view_widget_transparent_5x3_hl;
        }
        return R.layout.view_widget_transparent_5x3;
    }

    @Override
    public int getRowSpan() {
        return 3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        boolean show;
        // Created on the first update and kept in the inherited field for later updates on this
        // instance.
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }
        // The widget's stored address position; selectAddress turns it into the Address to
        // display, or null when there is none.
        int pageIndex = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressNavigator.selectAddress(context, pageIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // When no address is found, these views are thrown away and replaced by createTransparentEmptyViews
        // below.
        applyWidgetOpacity(context, views, appWidgetId, WidgetSettings.getOpacity(context));
        if (address == null) {
            views = createTransparentEmptyViews(context, appWidgetId);
        } else {

            // The id is needed only by the refresh check in the no-weather branch.
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = addressNavigator.getWeatherForAddress(context, address);
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_date, formatWidgetDate(context, TimeZone.getDefault().getID()));
            if (weather != null) {
                show = false;
                int time = getLocalTime(address, weather);
                // Replaces the device-zone date written above with one in the forecast's own time
                // zone.
                views.setTextViewText(R.id.tv_widget_date, formatWidgetDate(context, weather.getTimezone()));
                views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                // Humidity is scaled by 100 and rounded, so 0.63 becomes 63 and shows "63%".
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weather.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, resolveSummaryIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

                // The first daily entry supplies the moon phase, parsed from its string form, and
                // the max and min below, so this branch needs at least one daily entry.
                views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.moonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

                // For "C" each value is rounded, passed through convertToCelsius and rounded
                // again; any other unit shows the rounded stored value.
                if (this.temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.convertToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));

                }
                // The 12-hour form puts the AM/PM marker in its own view and the 24-hour form
                // clears it; both format the value from getLocalTime.
                if (this.timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(time, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, TimeFormatter.format(time, "a"));
                } else {
                    views.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(time, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
                // Builds "(type) N%": a probability string "0.5" gives 0.5 * 100 = 50, truncated
                // to int; null is read as "0", and a non-numeric string lands in the catch, which
                // appends 0.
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
                // A fetch starts only when a refresh is due for this address id and the network is
                // up; show then records that the refresh animation should appear.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeather(context, address);
                    show = true;
                } else {
                    show = false;
                }
                // Without forecast data, date and time come from the device clock.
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


            // These steps run for both branches once an address exists: click intents, size update
            // and the next scheduled update, then the refresh icon swap and the address views.
            applyClickIntents(context, views, appWidgetId);
            WeatherUtils.updateWidgetSize(context, appWidgetId);
            scheduleUpdate(context, appWidgetId);
            // The static refresh icon is hidden and its animated version shown only when a fetch
            // was started above.
            if (show) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            applyWidgetAddress(context, views, appWidgetId, address);
        }
        // Sends either the filled layout or the empty views to the host for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
