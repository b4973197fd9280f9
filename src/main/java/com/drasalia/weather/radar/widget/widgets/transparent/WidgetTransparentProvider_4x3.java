/*
 * Renders the large transparent weather widget with the same fields as the 4x2 provider: clock,
 * date, summary, today's high and low, humidity, UV index, moon phase, precipitation and wind. A
 * lazily created addressNavigator resolves the widget's address and stored weather. A null address
 * gives the empty views, and missing weather gives placeholders plus a refresh request when one is
 * due and the network is connected. Unlike the smaller variants, it also calls applyWidgetLayout
 * and WeatherUtils.clearWidgetCache before onWidgetUpdated once the views are filled. All paths
 * finish with a single updateAppWidget call.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

    @Override
    public int getLayoutId(Context context) {
        // The first matching check wins, in the order Note8, S8, highlight; otherwise the plain
        // 4x3 layout is used.
        return isNote8(context) ? R.layout.view_widget_transparent_4x3_note8
                : isS8(context) ? R.layout.view_widget_transparent_4x3_s8
                        : isHighlight(context) ? R.layout.view_widget_transparent_4x3_hl : R.layout.view_widget_transparent_4x3;
    }

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int addressLocationIdx;
        String nameTimeZone;
        Address address;
        RemoteViews rv;
        String addressId;
        boolean refreshed;
        WeatherEntity weather;
        int timeOffset;
        StringBuilder builder;
        float precipProbability;
        // Created once and kept in the inherited field for later updates.
        if (addressNavigator == null) {
            addressNavigator = new WidgetAddressNavigator();
        }
        addressLocationIdx = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
        // Device zone id, used only for the initial date below.
        nameTimeZone = TimeZone.getDefault().getID();
        // May return null, which selects the empty views below.
        address = addressNavigator.selectAddress(context, addressLocationIdx, appWidgetId);

        rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Initial date, overwritten in both branches whenever an address exists.
        rv.setTextViewText(R.id.tv_widget_date, this.formatDate(context, formatDate(context, nameTimeZone)));
        this.applyWidgetSettings(context, rv, appWidgetId, WidgetSettings.getOpacity(context));
        // Set to true only when a weather request goes out, which later shows the loading
        // animation.
        refreshed = false;
        if (address == null) {
            // Replaces rv entirely, so the date and opacity set above are not in the result.
            rv = this.createTransparentEmptyViews(context, appWidgetId);
        } else {
            // Key checked below to decide whether a refresh is due.
            addressId = ApplicationModules.getAddressId(address);
            weather = addressNavigator.getWeatherForAddress(context, address);
            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) {
                // Local-time offset for the address, used by every TimeFormatter call in this
                // branch.
                timeOffset = getTimestamp(address, weather);
                rv.setTextViewText(R.id.tv_widget_date, this.formatDate(context, weather.getTimezone()));
                rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                // The fraction is scaled and rounded, so 0.815 becomes 81.5 and then 82%.
                rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weather.getCurrently().getUvIndex()));
                rv.setImageViewResource(R.id.iv_summary, getSummaryIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // Parsed outside any try, so a non-numeric moon phase throws out of updateWidget;
                // the first daily entry must exist for get(0).
                rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // Only "C" converts; rounding happens before and after convertToCelsius, so 71.6
                // enters the conversion as 72.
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
                // "12h" shows hh:mm with a separate AM/PM marker; any other value uses HH:mm and
                // an empty marker.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(timeOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, TimeFormatter.format(timeOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, TimeFormatter.format(timeOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
                // Produces text of the form "(type) NN%" from the precipitation type and
                // probability.
                builder = new StringBuilder("(");
                builder.append(WeatherUtils.formatPrecipType(context, weather.getCurrently().getPrecipType()));
                builder.append(")");
                try {
                    builder.append(" ");
                    // A null probability is read as "0"; the int cast truncates after scaling, so
                    // "0.999" yields 99, not 100.
                    precipProbability = Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0"
                            : weather.getCurrently().getPrecipProbability());
                    builder.append((int) (precipProbability * 100.0F));
                } catch (NumberFormatException e) {
                    // Follows the space appended above, so a bad value reads as "(type)  0%" with
                    // two spaces.
                    builder.append(" 0");
                }
                builder.append("%");
                rv.setTextViewText(R.id.tv_rain_probability, builder.toString());
                rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                // Saves the weather just rendered for this address.
                cacheWeather(context, address, weather);
            } else {
                // A request needs both a due refresh and a network connection; otherwise refreshed
                // stays false.
                if (WidgetHelper.isRefreshDue(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherForAddress(context, address);
                    refreshed = true;
                }
                // Falls back to a device-time date with full weekday, full month name and
                // two-digit day.
                rv.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setTextViewText(R.id.tv_wind, "--");
                rv.setTextViewText(R.id.tv_rain_probability, "--");
                rv.setTextViewText(R.id.tv_humidity, "--");
                rv.setTextViewText(R.id.tv_uv_index, "--");
                // Generic cloudy icon while no summary is known.
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    // The clock uses the device's current time when there is no weather.
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // Runs for both the weather and placeholder cases, ahead of cache clearing and
            // onWidgetUpdated.
            this.applyWidgetLayout(context, rv, appWidgetId);
            // Called with this widget id after the views are filled and before onWidgetUpdated.
            WeatherUtils.clearWidgetCache(context, appWidgetId);
            this.onWidgetUpdated(context, appWidgetId);
            // Show the loading animation while new weather data is requested
            if (refreshed) {
                // Hides the static icon so only the animated one shows.
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Applied last, once all content is set, for the selected address.
            applyAddressSettings(context, rv, appWidgetId, address);
        }
        // One push covers every path, including the empty views.
        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }

    @Override
    public int getWidgetSize() {
        // Size code 3, the largest of the three transparent variants.
        return 3;
    }

}
