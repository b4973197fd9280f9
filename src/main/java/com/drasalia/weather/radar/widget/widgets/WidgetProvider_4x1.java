/*
 * Renders the single-row weather widget for one widget id. It picks a device-specific layout,
 * resolves which saved address the widget shows, and fills RemoteViews with the clock, date, place
 * name, current summary, icon, background and temperature. When weather for the address is
 * available, times are shown in the location's zone and the data is passed to cacheWeather. When
 * it is not, placeholders appear and, if a refresh is due and the network is up, requestWeather
 * runs and the refresh icon swaps to its animation. The finished views are pushed through
 * AppWidgetManager at the end.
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
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x1 extends BaseWidgetProvider {

    @Override
    public int getWidgetSize() {
        return 1;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks run in a fixed order: Note8, then S8, then the highlight style, then the
        // plain layout. A device matching more than one test gets the first match, so reordering
        // these branches changes the layout it receives.
        if (isNote8(context)) {
            return R.layout.view_widget_4x1_note8;
        } else {
            if (isS8(context)) {
                return R.layout.view_widget_4x1_s8;
            } else {
                if (isHighLight(context)) {
                    return R.layout.view_widget_4x1_hl;
                } else {
                    return R.layout.view_widget_4x1;
                }
            }
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created on first use and then kept in the field, so later updates on
        // this provider instance reuse the same object.
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }

        int pos = WidgetHelper.getWidgetAddressPosition(context, widgetId);
        // The stored position for this widget id is turned into an Address; a null result means
        // there is nothing to show and leads to the empty layout below.
        Address address = addressNavigator.selectAddress(context, pos, widgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address==null){
            // The views built from getLayoutId are discarded here, so none of the weather bindings
            // below apply to an empty widget.
            remoteViews = createEmptyViews(context, widgetId);
        } else {
            // The address id is used only to ask WidgetHelper whether a refresh is due when no
            // weather is available.
            String id=ApplicationModules.getAddressId(address);
            boolean refreshing=false;
            WeatherEntity weather = addressNavigator.getWeatherForAddress(context, address);


            // The device clock in the default time zone is written first as a fallback; if weather
            // exists, these values are overwritten with the location's local time.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            // In 12h mode the hour uses "hh:mm" and the AM/PM marker goes into its own view; in
            // 24h mode that view is left empty.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            remoteViews.setTextViewText(R.id.tv_widget_date, getDateText(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));
            if (weather != null) {
                // getLocalTime yields an int that TimeFormatter.format turns into the location's
                // clock text, replacing the device-time values set above.
                int localTime = getLocalTime(address, weather);
                remoteViews.setTextViewText(R.id.tv_widget_date, getDateText(context, weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(localTime, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(localTime, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.format(localTime, "a"));
                }
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.getSummaryText(weather.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getSummaryIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, weather.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit reading is rounded before conversion and the Celsius result
                    // is rounded again. For example, 71.6 becomes 72, 72 goes to
                    // fahrenheitToCelsius, and that result is rounded to a whole number for
                    // display.
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }
                // Any bitmap previously placed in iv_background_widget is cleared so the resource
                // background set above shows through.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                StringBuilder rainProbability = new StringBuilder();
                rainProbability.append("(")
                        .append(WeatherUtils.getPrecipTypeText(context, weather.getCurrently().getPrecipType()))
                        .append(")");
                try {
                    rainProbability.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException ex) {
                    rainProbability.append(" ").append(0);
                }
                rainProbability.append("%");


                // The entity is cached only after it has been rendered, and only on this branch
                // where weather was found.
                cacheWeather(context, address, weather);
            } else {
                // A fetch starts only when both tests pass; because && short-circuits, the network
                // check runs only if a refresh is due for this address id.
                if (WidgetHelper.isRefreshDue(id) &&  UtilsLib.isNetworkConnect(context)) {
                    refreshing = true;
                    requestWeather(context, address);
                }
                // With no weather, summary and temperature show "--" and the unit is blanked, so
                // no stale values remain in the reused layout.
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // The next and previous arrows are shown only when addressCount is above one; with
            // zero or one address there is nothing to step to.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            bindControls(context, widgetId);

            // While a fetch is in flight, the static refresh icon is hidden and the animated one
            // is shown in its place on this update.
            if (refreshing) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Click intents tied to this address are attached to the same RemoteViews before it is
            // pushed, so they must be bound before the update call below.
            bindAddressIntents(context, remoteViews, widgetId, address);
        }
        // Whichever views were built, empty or filled, replace the widget's current content in one
        // call.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }
}
