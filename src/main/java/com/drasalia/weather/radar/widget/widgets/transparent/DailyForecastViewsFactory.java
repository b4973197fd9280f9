/*
 * Supplies the rows of a widget's five-day forecast list as RemoteViews, one per daily entry of
 * the cached weather for the address the widget currently shows. loadHourlyItems picks the address
 * from the widget's stored position, reads its WeatherEntity, turns a five-day window of daily
 * data into HourlyItem values and stores them in hourlyItems, which getViewAt reads by position.
 * onCreate loads once; onDataSetChanged re-reads the unit, advances the page if the widget id was
 * queued in WidgetHelper.dailyNextWidgetIds, and reloads. The page index, time zone and address
 * name persist between loads on this instance.
 */
package com.drasalia.weather.radar.widget.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.widgets.WidgetAddressNavigator;
import com.drasalia.weather.radar.widget.widgets.WidgetHelper;
import com.drasalia.weather.radar.widget.widgets.hourly.HourlyItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DailyForecastViewsFactory implements RemoteViewsService.RemoteViewsFactory {


    /**
     * Filled by loadHourlyItems and read by getViewAt; it holds null entries when no weather or
     * address could be loaded.
     */
    private volatile List<HourlyItem> hourlyItems = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";

    /**
     * Starts as the device zone and is replaced by the forecast's zone on each successful load;
     * used to format the day names.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private volatile String temperatureUnit = "C";
    private volatile int appWidgetId;
    private WidgetAddressNavigator addressLoader;
    private RemoteViews remoteViews;
    /**
     * Selects which five-day window of the daily data is shown; advanced by onDataSetChanged and
     * reset to 0 when it passes the end of the data or no weather loads.
     */
    private int pageIndex = 0;
    private Context context;

    public DailyForecastViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                0
        );
        // The address id is read once here and not refreshed by later loads, while addressName is
        // refreshed on each load. A missing widget id extra gives id 0.
        addressId = WidgetHelper.getWidgetAddressId(this.context, appWidgetId);
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        this.addressLoader = new WidgetAddressNavigator();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadHourlyItems();
    }

    @Override
    public void onDataSetChanged() {
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";

        // Membership works as a one-shot request: the id is removed before the page advances, so
        // one queued entry moves the list forward by exactly one page.
        if (WidgetHelper.dailyNextWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetHelper.dailyNextWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadHourlyItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always five rows, whatever hourlyItems holds; a position past the end of the list gets
        // the bare item layout with only the click fill-in applied.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        if (position <= hourlyItems.size() - 1) {
            HourlyItem hourlyItem = hourlyItems.get(position);
            if (hourlyItem != null) {

                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTimestamp(hourlyItem.time, timeZoneId, "EEE"));
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.summaryIcon(hourlyItem.icon));
                // Temperatures go through convertToCelsius for "C" and are shown as stored for any
                // other unit, then rounded to whole numbers.
                if (this.temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.convertToCelsius(hourlyItem.tempMax))));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.convertToCelsius(hourlyItem.tempMin))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourlyItem.tempMax)));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(hourlyItem.tempMin)));
                }

            }else {
                // A null item, as stored when no weather loaded, is drawn as dashes with the icon
                // cleared.
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly,null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }

        }

        // Every row, filled or not, carries the same address name and id, which the framework
        // merges into the click template of the hosting collection view.
        Intent fillIntent = new Intent();
        fillIntent.putExtra("ADDRESS_NAME", addressName);
        fillIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the framework use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    private HourlyItem toHourlyItem(DataDay data) {
        HourlyItem hourlyItem = new HourlyItem();
        hourlyItem.icon = data.getIcon();
        // The day's time is scaled by 1000 (seconds to milliseconds) before formatTimestamp reads
        // it.
        hourlyItem.time = data.getTime() * 1000L;
        hourlyItem.tempMin = data.getTemperatureMin();
        hourlyItem.tempMax = data.getTemperatureMax();
        return hourlyItem;
    }

    private void loadHourlyItems() {
        int index = 0;
        // This local pageIndex is the widget's stored address position and only picks the address;
        // the five-day window is chosen by the field this.pageIndex.
        int pageIndex = WidgetHelper.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressLoader.selectAddress(context, pageIndex, appWidgetId);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
        // The list is cleared and refilled in place, so hourlyItems keeps the same list object.
        hourlyItems.clear();
        List<HourlyItem> items = new ArrayList<>();

        if (weather != null && address != null) {
            timeZoneId = weather.getTimezone();
            addressName = address.getFormatted_address();
            // Pages of five days; wrap back to the first page once past the end of the data
            if ((this.pageIndex - 1) * 5 >= weather.getDaily().getData().size() || (this.pageIndex * 5) >= weather.getDaily().getData().size()) {
                // With 8 daily entries, page 2 gives 10 >= 8 and drops back to page 0.
                this.pageIndex = 0;
            }
            // With 8 days on page 1, endIndex is 10, so startIndex becomes 5 - (10 - 7) = 2. Indices 2
            // to 6 are added. The final daily entry is never included.
            int startIndex = this.pageIndex * 5;
            int endIndex = (this.pageIndex + 1) * 5;
            if (endIndex >= weather.getDaily().getData().size()) {
                startIndex -= endIndex - (weather.getDaily().getData().size() - 1);
            }
            // On page 0 with 8 entries nothing is shifted: indices 0 to 5 are added, six items, of
            // which getCount exposes the first five.
            while (startIndex <= endIndex) {
                if (startIndex < weather.getDaily().getData().size() - 1) {
                    items.add(toHourlyItem(weather.getDaily().getData().get(startIndex)));
                }
                startIndex++;
            }
        } else {
            this.pageIndex = 0;
            // Runs for index 0 to 5, adding six nulls.
            while (index <= 5) {
                items.add(null);
                index++;
            }
        }
        hourlyItems.addAll(items);
    }
}
