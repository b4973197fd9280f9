/*
 * Draws the four-row weather widget. updateWidget works as its three-row sibling does: it clamps
 * and saves the widget's address position through WidgetAddressNavigator, then fills the chosen
 * layout from stored weather for that address. If no weather is stored, it fills the fields with
 * "--" and may call fetchWeather with a loading animation. The views are sent to AppWidgetManager
 * on every path, and error views are used when no address exists.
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

public class WidgetProvider_5x4 extends BaseWidgetProvider {


    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x4.class;
    }

    @Override
    public int getLayoutId(Context context){
        // Layout checks run in order, Note8, then S8, then highlight, and the plain layout is the
        // fallback.
        if (isNote8Layout(context))
            return R.layout.view_widget_5x4_note8;
        else if (isS8Layout(context))
            return R.layout.view_widget_5x4_s8;
        else if (isHighlightLayout(context))
            return R.layout.view_widget_5x4_hl;
        else
            return R.layout.view_widget_5x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        boolean isLoading = false;
        // Created lazily in the inherited field, so later updates reuse the same navigator.
        if (addressNavigator == null) addressNavigator = new WidgetAddressNavigator();

        WeatherEntity weatherCache;
        // Gives -1 when this widget has no saved entry. selectAddress then saves a clamped
        // position, so the next read returns a real index.
        int addressPosition = WidgetHelper.getWidgetAddressPosition(context, widgetId);


        Address address = addressNavigator.selectAddress(context, addressPosition, widgetId);


        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // A null address means the address list is empty, and the layout built just above is
        // replaced by the error views.
        if (address == null) {

            remoteViews = createErrorViews(context, widgetId);
        } else {
            String address_id = ApplicationModules.getAddressId(address);

            weatherCache = addressNavigator.getWeatherForAddress(context, address);

            // Starts with the device's local time and default time zone. The cached-weather branch
            // replaces these with times for the address's own zone.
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
                // This offset drives the sunrise, sunset and clock text below, so all three use
                // the same local time.
                int timeOffset = getTimeOffset(address, weatherCache);
                // Entry 0 of the daily data holds today's values. The code needs that list to have
                // at least one entry.
                DataDay currWeatherData = weatherCache.getDaily().getData().get(0);

                remoteViews.setTextViewText(R.id.tv_widget_date, formatDateText(context, weatherCache.getTimezone()));

                // The humidity fraction is scaled to a percent, so 0.8 is shown as "80%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherCache.getCurrently().getHumidity() * 100)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexText(context, weatherCache.getCurrently().getUvIndex()));




                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.getSummaryText(weatherCache.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getSummaryIconResource(weatherCache.getCurrently().getSummary(), weatherCache.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, weatherCache.getCurrently().getIcon()));

                if (timeFormat.equals("12h")) {
                    // Timestamps in seconds are scaled by 1000L to milliseconds as a long before
                    // formatting. The 12-hour form adds the AM/PM marker.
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



                // The source temperature is used as Fahrenheit. In Celsius mode it is rounded,
                // converted with toCelsius, then rounded again for display.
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
                // Setting a null bitmap clears whatever image was left in that view by an earlier
                // draw.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                // The text reads "(<type>) N%". For example, "0.25" gives 25, a null probability
                // counts as 0, and a string that does not parse falls back to 0.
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
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipitationType.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherCache.getCurrently().getWindSpeed()));

                // The weather that was just drawn is handed to cacheWeather at the end of this
                // branch.
                cacheWeather(context, address, weatherCache);
            } else {

                // A fetch is started only when isRefreshDue allows it for this address id and a
                // network is connected. isLoading then turns on the animation further down.
                if (WidgetHelper.isRefreshDue(address_id) && UtilsLib.isNetworkConnect(context)) {

                    isLoading = true;
                    fetchWeather(context, address);
                }


                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getSummaryIconResource(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, ""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

            }


            // Click actions are bound whether real data or placeholders were drawn.
            bindActions(context, remoteViews, widgetId);
            WeatherUtils.resetWidgetState(context, widgetId);


            // Address arrows are shown only when addressCount exceeds 1.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }


            // This call gets no RemoteViews. The refresh icon visibility in this update depends
            // only on isLoading.
            updateRefreshState(context, widgetId);
            if (isLoading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

            }
            // Address-specific actions are bound after every other view has been set.
            bindAddressActions(context, remoteViews, widgetId, address);

        }

        // Sends either the error views or the filled layout to the widget host.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    @Override
    public int getRowCount() {
        // The base provider is told this widget has four rows, one more than the 5x3 variant.
        return 4;
    }
}
