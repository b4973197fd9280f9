/*
 * Supplies the rows of a home-screen collection widget. The service returns a new factory for each
 * binding intent. onCreate and onDataSetChanged rebuild the factory's hours list through
 * loadHours, and getCount and getViewAt read that list. loadHours finds the widget's saved
 * address, reads its cached weather from ApplicationModules, and keeps the time zone and address
 * name for formatting and for click extras.
 */
package com.drasalia.weather.radar.widget.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.widgets.WidgetAddressNavigator;
import com.drasalia.weather.radar.widget.widgets.WidgetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The hourly twin of the widget's daily list: five hours of the cached forecast of the widget's
 * address per page. The page advances once for each entry of the widget's id in
 * WidgetHelper.hourlyNextWidgetIds, and wraps back to the first hours past the end.
 */
public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyViewsFactory(this, intent);
    }

    static class HourlyViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        private final WidgetAddressNavigator addressLoader = new WidgetAddressNavigator();
        private final List<DataHour> hours = new ArrayList<>();
        private String timeZoneId = TimeZone.getDefault().getID();
        private String addressName = "";
        /**
         * Zero-based page number; the page's first hour sits at pageIndex * 5 in the cached list.
         */
        private int pageIndex = 0;

        HourlyViewsFactory(Context context, Intent intent) {
            this.context = context;
            // A missing extra gives 0, and that 0 is then used as the widget id in every lookup.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        @Override
        public void onCreate() {
            loadHours();
        }

        @Override
        public void onDataSetChanged() {
            // When remove reports that the id was present, the request is consumed and the page
            // steps forward by one; otherwise the refresh reloads the same page with fresh data.
            if (WidgetHelper.hourlyNextWidgetIds.remove(String.valueOf(appWidgetId))) {
                pageIndex++;
            }
            loadHours();
        }

        /**
         * Rebuilds hours from scratch. With 48 cached hours, pages 0 to 8 take five rows each,
         * page 9 takes rows 45 to 47, and page 10 would start at 50, so it wraps to 0.
         */
        private void loadHours() {
            hours.clear();
            int position = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
            Address address = addressLoader.selectAddress(context, position, appWidgetId);
            WeatherEntity weather = address == null ? null
                    : ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // With no address or no cached weather, the widget shows no rows and the next load
            // restarts at the first hours; time zone and name keep their old values.
            if (weather == null) {
                pageIndex = 0;
                return;
            }
            timeZoneId = weather.getTimezone();
            addressName = address.getFormatted_address();
            List<DataHour> data = weather.getHourly().getData();
            // Also covers an empty hourly list: 0 >= 0 resets the page, and subList(0, 0) adds
            // nothing.
            if (pageIndex * 5 >= data.size()) {
                pageIndex = 0;
            }
            hours.addAll(data.subList(pageIndex * 5, Math.min(data.size(), pageIndex * 5 + 5)));
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return hours.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
            DataHour hour = hours.get(position);
            String pattern = WeatherUtils.is12HourFormat(context) ? "h a" : "HH:mm";
            // Cached temperatures are treated as Fahrenheit and converted only for Celsius users;
            // Math.round then shows whole degrees, so 71.6 displays as 72.
            double temperature = WeatherUtils.isFahrenheit(context) ? hour.getTemperature()
                    : WeatherUtils.convertToCelsius(hour.getTemperature());
            // The cached time is in seconds; multiplying by 1000L turns it into milliseconds using
            // long arithmetic.
            remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTimestamp(hour.getTime() * 1000L, timeZoneId, pattern));
            remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.summaryIcon(hour.getIcon()));
            remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(temperature)));
            // An hour has a single temperature, so the row's second temperature field is blanked.
            remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "");

            // Merged into the widget's click template when this row is tapped, so the tap carries
            // the address name and id.
            Intent fillIntent = new Intent();
            fillIntent.putExtra("ADDRESS_NAME", addressName);
            fillIntent.putExtra("ADDRESS_ID", WidgetHelper.getWidgetAddressId(context, appWidgetId));
            remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillIntent);
            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
