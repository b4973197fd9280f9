/*
 * Renders the medium transparent weather widget for one widget id. Beyond the clock, date, summary
 * and today's high and low, it shows humidity, UV index, moon phase, precipitation type with
 * probability, and wind speed. The flow matches the 4x1 provider: a lazily created
 * addressNavigator supplies the address and its stored weather, and a null address yields the
 * empty views. Missing weather yields placeholders, plus a refresh request when one is due and the
 * network is connected. Every path ends with one updateAppWidget call carrying the finished
 * RemoteViews.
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

public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {
    @Override
    public int getLayoutId(Context context) {
        // The first matching check wins, in the order Note8, S8, highlight, with the plain 4x2
        // layout as the default.
        return isNote8(context) ? R.layout.view_widget_transparent_4x2_note8
                : isS8(context) ? R.layout.view_widget_transparent_4x2_s8
                        : isHighlight(context) ? R.layout.view_widget_transparent_4x2_hl : R.layout.view_widget_transparent_4x2;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int addressLocationIdx;
        Address address;
        RemoteViews rv;
        String addressId;
        boolean refreshed;
        WeatherEntity weather;
        int timeOffset;
        StringBuilder builder;
        float precipProbability;
        // Lazy creation keeps one navigator in the inherited field across updates.
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }
        addressLocationIdx = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
        // May return null, which selects the empty views below.
        address = addressNavigator.selectAddress(context, addressLocationIdx, appWidgetId);
        rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Becomes true only when a weather request is sent; it later switches the refresh icon to
        // the loading animation.
        refreshed = false;
        this.applyWidgetSettings(context, rv, appWidgetId, WidgetSettings.getOpacity(context));


        if (address == null) {
            // Replaces rv, so the opacity settings applied to the earlier views are not part of
            // the result.
            rv = createTransparentEmptyViews(context, appWidgetId);
        } else {
            addressId = ApplicationModules.getAddressId(address);
            weather = addressNavigator.getWeatherForAddress(context, address);
            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Placeholder date, overwritten in both branches below.
            rv.setTextViewText(R.id.tv_widget_date, formatDate(context, formatDate(context, TimeZone.getDefault().getID())));
            if (weather != null) {
                // Offset for the address's local time, used by every TimeFormatter call below.
                timeOffset = getTimestamp(address, weather);
                rv.setTextViewText(R.id.tv_widget_date, formatDate(context, weather.getTimezone()));
                rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a rounded percent, so 0.634 shows as 63%.
                rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weather.getCurrently().getUvIndex()));
                rv.setImageViewResource(R.id.iv_summary, getSummaryIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // The moon phase comes from the first daily entry as a string and is parsed with
                // Double.parseDouble outside any try, so a non-numeric value throws out of
                // updateWidget; get(0) also needs a non-empty daily list.
                rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // Only "C" triggers conversion; the raw value is rounded before convertToCelsius
                // and the result is rounded again.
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
                // "12h" puts hh:mm in the hour field and the AM/PM marker in tv_time_type;
                // otherwise the field gets HH:mm and the marker is left empty.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(timeOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, TimeFormatter.format(timeOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(timeOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
                // Builds text such as "(type) 25%": the formatted precipitation type in
                // parentheses, a space, then the probability as a percent.
                builder = new StringBuilder("(");
                builder.append(WeatherUtils.formatPrecipType(context, weather.getCurrently().getPrecipType()));
                builder.append(")");
                try {
                    builder.append(" ");
                    // A null probability counts as "0"; the parsed fraction is scaled by 100 and
                    // cast to int, which truncates, so "0.25" gives 25.
                    precipProbability = Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0"
                            : weather.getCurrently().getPrecipProbability());
                    builder.append((int) (precipProbability * 100.0F));
                } catch (NumberFormatException e) {
                    // The space is already appended, so an unparseable value yields two spaces
                    // before the 0, as in "(type)  0%".
                    builder.append(" 0");
                }
                builder.append("%");
                rv.setTextViewText(R.id.tv_rain_probability, builder.toString());
                rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                // Saves the weather just rendered for this address.
                cacheWeather(context, address, weather);
            } else {
                // A request is sent only when the address is due for refresh and a connection
                // exists; otherwise only the placeholders are shown.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherForAddress(context, address);
                    refreshed = true;
                }
                // Device-time date with full weekday, full month name and two-digit day, since no
                // location zone is known.
                rv.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setTextViewText(R.id.tv_wind, "--");
                rv.setTextViewText(R.id.tv_rain_probability, "--");
                rv.setTextViewText(R.id.tv_humidity, "--");
                rv.setTextViewText(R.id.tv_uv_index, "--");
                // Generic cloudy icon while the summary is unknown.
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
            // Runs for the weather and placeholder cases alike, before the views are pushed.
            this.onWidgetUpdated(context, appWidgetId);
            // Show the loading animation while new weather data is requested
            if (refreshed) {
                // Hides the static icon so only the animation shows.
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Applied after all content is set, for the selected address.
            applyAddressSettings(context, rv, appWidgetId, address);
        }
        // One push covers every path, including the empty views.
        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }

    @Override
    public int getWidgetSize() {
        // Size code for this variant, between the 4x1 provider's 1 and the 4x3 provider's 3.
        return 2;
    }

}
