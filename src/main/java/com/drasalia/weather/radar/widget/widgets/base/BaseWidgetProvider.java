/*
 * Base class for home-screen weather widget providers. When the launcher reports a widget's
 * maximum height, the value is saved in shared preferences under a key for the widget's row count;
 * later checks compare the saved height with fixed thresholds to choose compact, large or
 * extra-large layouts. onUpdate checks that data is ready, localizes the context, refreshes the
 * time and temperature format fields and the address count, then calls the subclass's updateWidget
 * for each id. Taps send broadcasts built by createActionIntent back to this provider's own class.
 * onReceive reads the action extra and moves between addresses, asks WidgetService to refresh,
 * pages the lists, or opens the calendar, alarm or settings. Many methods are one-line aliases
 * that forward to a single implementation.
 */
package com.drasalia.weather.radar.widget.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.activities.SettingActivity;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.AutoStartUtils;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.helpers.IconUtils;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.models.WindSpeed;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.service.WidgetService;
import com.drasalia.weather.radar.widget.widgets.WidgetAddressNavigator;
import com.drasalia.weather.radar.widget.widgets.WidgetHelper;
import com.drasalia.weather.radar.widget.widgets.WidgetSettings;
import com.drasalia.weather.radar.widget.custom.BlurBitmap;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentDailyService;
import com.drasalia.weather.radar.widget.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Subclasses must implement updateWidget and getLayoutId and override one link of the row-count
 * chain. Everything else here reads that row count, the stored heights and the fields below.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Created on first use in onReceive and used only for next and previous address moves.
     */
    protected WidgetAddressNavigator navigator;
    protected WidgetAddressNavigator addressNavigator;
    /**
     * Holds "C" or "F", set by refreshFormats from the user's preference.
     */
    protected String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h". The empty views read it to choose the clock pattern, so it keeps its
     * "12h" default until refreshFormats has run in this instance.
     */
    protected String timeFormat = "12h";
    /**
     * Set in onUpdate from the size of the stored address list, before any widget is drawn.
     */
    protected int addressCount = 0;

    /**
     * Called by onUpdate once per widget id. An exception thrown here is caught and printed there,
     * so the remaining widgets still get drawn.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * If no subclass overrides any link of the chain, the row count is 0. Then no height is stored
     * on size changes and every layout check returns false.
     */
    public int getRowCount() { return getWidgetSize(); }

    // Subclasses give their row count under one of these names.
    public int getWidgetSize() { return getWidgetType(); }

    public int getWidgetType() { return getRowSpan(); }

    public int getRowSpan() { return 0; }

    /**
     * Also used by updateRefreshState to build the partial update for the refresh icons, so it
     * must name the layout that contains those views.
     */
    public abstract int getLayoutId(Context context);

    /**
     * Passed to the address navigator. By default it is the runtime subclass, the same class
     * createActionIntent targets.
     */
    public Class getWidgetClass() { return getProviderClass(); }

    public Class getProviderClass() { return getClass(); }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled runs when the first instance of this provider is added and onDisabled when the
        // last is removed. Both post the same event so a subscriber can check the auto-start state
        // again.
        if (AutoStartUtils.isAutoStartNeeded(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (AutoStartUtils.isAutoStartNeeded(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        context = LocaleHelper.localize(context);
        // The platform gives this option in dp. The boxed value is unboxed by the int cast.
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count has its own preference key and large-resolution threshold: 100, 224, 345
        // and 468. These match isLargeLayout. For example, a two-row widget reported at 230 stores
        // 230 and sets large resolution to true. isCompactLayout (198) is then true, but
        // isExtraLargeLayout (270) is false.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);

            if (maxHeight >= 100) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }

        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);

            if (maxHeight >= 224) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }

        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);

            if (maxHeight >= 345) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }

        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);

            if (maxHeight >= 468) {
                WidgetHelper.setLargeResolution(context, true);
            } else {
                WidgetHelper.setLargeResolution(context, false);
            }

        }
        // Runs only after the height has been stored and the resolution flag set, so anything that
        // reads these preferences during the layout update sees the new values.
        WeatherUtils.updateWidgetLayout(context);
        // Debug log of the row count and the reported height.
        DebugLog.loge(new StringBuilder().append("\n---------------\nRow: ").append(getRowCount()).append("\nmaxHeight: ").append(maxHeight).append("\n---------------").toString());

    }

    /**
     * When no height has been stored yet the default of 1 is used, so the result is false until
     * the launcher reports options. For one and two rows, a model name starting with the given
     * prefix returns true whatever the height.
     */
    protected boolean isCompactLayout(Context context) {
        String deviceInfo = android.os.Build.MODEL;

        if (getRowCount() == 1) {
            return ((SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89) || deviceInfo.startsWith("SM-G950F"));

        } else if (getRowCount() == 2) {
            return ((SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198) || deviceInfo.startsWith("SM-G950F"));

        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308);

        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417);
        }

        return false;
    }

    /**
     * Uses the same thresholds as onAppWidgetOptionsChanged, so this result agrees with the
     * large-resolution flag stored there for the same height.
     */
    protected boolean isLargeLayout(Context context) {

        if (getRowCount() == 1) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100);

        } else if (getRowCount() == 2) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224);

        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345);

        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468);
        }

        return false;
    }

    /**
     * For each row count the thresholds rise from compact to large to extra large (for example 89,
     * 100 and 125 for one row). An extra-large height therefore also passes both lower checks,
     * which is why callers must test the tallest variant first.
     */
    protected boolean isExtraLargeLayout(Context context) {

        if (getRowCount() == 1) {
            return ((SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125));

        } else if (getRowCount() == 2) {
            return ((SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270));

        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415);

        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560);
        }

        return false;
    }

    // The subclasses check these three under the names of their layout variants, tallest first.
    protected boolean isNote8(Context context) { return isExtraLargeLayout(context); }

    protected boolean isNote8Layout(Context context) { return isExtraLargeLayout(context); }

    protected boolean isNote8Device(Context context) { return isExtraLargeLayout(context); }

    protected boolean isS8(Context context) { return isLargeLayout(context); }

    protected boolean isS8Layout(Context context) { return isLargeLayout(context); }

    protected boolean isS8Device(Context context) { return isLargeLayout(context); }

    protected boolean isHighLight(Context context) { return isCompactLayout(context); }

    protected boolean isHighlight(Context context) { return isCompactLayout(context); }

    protected boolean isHlLayout(Context context) { return isCompactLayout(context); }

    protected boolean isHighlightLayout(Context context) { return isCompactLayout(context); }

    protected boolean isHlDevice(Context context) { return isCompactLayout(context); }

    /**
     * Puts the weekday abbreviation ("EEE" in the target zone) in front of the formatted time,
     * unless the formatter's text already starts with that abbreviation. This keeps the weekday
     * from appearing twice. The result is trimmed.
     */
    protected String formatDateLine(Context context, String timezone) {
        StringBuilder sb = new StringBuilder();
        String currentWeekday = WeatherUtils.formatDate(System.currentTimeMillis(), timezone, "EEE");
        String date = TimeFormatter.formatTime(context, System.currentTimeMillis(), timezone);

        if (!date.startsWith(currentWeekday)) {
            sb.append(currentWeekday).append(", ");
        }
        return sb.append(date).toString().trim();
    }

    protected String getDateText(Context context, String timezone) { return formatDateLine(context, timezone); }

    protected String formatDateText(Context context, String timezone) { return formatDateLine(context, timezone); }

    protected String formatDate(Context context, String timezone) { return formatDateLine(context, timezone); }

    protected String getFormattedDate(Context context, String timezone) { return formatDateLine(context, timezone); }

    protected String formatWidgetDate(Context context, String timezone) { return formatDateLine(context, timezone); }

    /**
     * Reads the stored unit, with km/h as the default, and compares it with each WindSpeed name.
     * It converts with the matching WeatherUtils helper, rounds to the nearest whole number and
     * adds the unit label. For example, if the km/h conversion gives 12.6 the text is "13" plus
     * the km label. Any other stored value shows the input rounded, without conversion, with the
     * mi label.
     */
    protected String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder sb = new StringBuilder();

        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toKmh(windSpeed)))).append(" ").append(context.getString(R.string.distance_km));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toMs(windSpeed)))).append(" ").append(context.getString(R.string.distance_ms));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toKnots(windSpeed)))).append(" ").append(context.getString(R.string.distance_knot));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.toFeetPerSecond(windSpeed)))).append(" ").append(context.getString(R.string.distance_fts));

        } else {
            sb.append(String.valueOf(Math.round(windSpeed))).append(" ").append(context.getString(R.string.distance_mi));
        }
        return sb.toString().trim();
    }

    protected String formatWind(Context context, double windSpeed) { return formatWindSpeed(context, windSpeed); }

    /**
     * The icon is resolved first in every case. A summary containing "Humid" (case-sensitive)
     * replaces it with the humidity drawable. The summary must not be null.
     */
    protected int getSummaryIconResource(String summary, String icon) {
        int iconRes = WeatherUtils.getIconRes(icon);
        if (summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return iconRes;
    }

    protected int getSummaryIcon(String summary, String icon) { return getSummaryIconResource(summary, icon); }

    protected int getWeatherIcon(String summary, String icon) { return getSummaryIconResource(summary, icon); }

    protected int resolveSummaryIcon(String summary, String icon) { return getSummaryIconResource(summary, icon); }

    /**
     * Asks for fresh data only when all three conditions hold: WidgetHelper says this address is
     * due, the network is connected, and the cached weather is at least 1800000 ms (30 minutes)
     * away from now. Math.abs makes a timestamp in the future count too. For example, data 45
     * minutes old triggers a request, but data 10 minutes old does nothing.
     */
    protected void cacheWeather(Context context, Address selectedAddress, WeatherEntity weather) {
        if (context == null || selectedAddress == null || weather == null) {
            return;
        }

        if ((WidgetHelper.isRefreshDue(ApplicationModules.getAddressId(selectedAddress))) && (UtilsLib.isNetworkConnect(context))) {
            if (Math.abs(System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                requestAddressRefresh(context, selectedAddress);
            }
        }
    }

    protected void updateWeather(Context context, Address selectedAddress, WeatherEntity weather) { cacheWeather(context, selectedAddress, weather); }

    protected void scheduleUpdate(Context context, Address selectedAddress, WeatherEntity weather) { cacheWeather(context, selectedAddress, weather); }

    /**
     * Picks a background from the weather icon, but the dark-background preference always
     * overrides it with the dark drawable.
     */
    protected int getBackgroundRes(Context context, String icon) {
        int backgroundRes = IconUtils.getWidgetBackground(icon);
        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            backgroundRes = R.drawable.dark_widget_bg;
        }
        return backgroundRes;
    }

    protected int getBackgroundResource(Context context, String icon) { return getBackgroundRes(context, icon); }

    // While daylight saving time is in effect, the zone's current offset replaces the stored one.
    protected int getLocalTime(Address selectedAddress, WeatherEntity weather) {
        try {
            int offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            if (selectedAddress.isCurrentAddress) {
                if (!TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    return offset;
                }
                return TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
            } else {
                TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                if (!timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    return offset;
                }
                return timeZone.getRawOffset() + timeZone.getDSTSavings();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return 0;
    }

    protected int getTimeOffset(Address selectedAddress, WeatherEntity weather) { return getLocalTime(selectedAddress, weather); }

    protected int getTimestamp(Address selectedAddress, WeatherEntity weather) { return getLocalTime(selectedAddress, weather); }

    protected int getTimeZoneAbsoluteCurrentTimeDifferent(Address selectedAddress, WeatherEntity weather) { return getLocalTime(selectedAddress, weather); }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // If the data is not ready, nothing is drawn and super.onUpdate is not called.
        if (!WeatherUtils.isDataReady(context)) {
            return;
        }
        // The localized context replaces the given one for everything below, including each
        // updateWidget call.
        context = LocaleHelper.localize(context);

        addressCount = ApplicationModules.getAddressList(context).size();
        // Format fields are refreshed before drawing so each widget, and any empty view it builds,
        // uses the current 12h/24h and C/F settings.
        refreshFormats(context);

        for (int id : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + id);
            try {
                updateWidget(context, appWidgetManager, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    protected void bindAddressActions(Context context, RemoteViews remoteViews, int appWidgetId, Address selectedAddress) {
        // Each broadcast carries the widget id, and createActionIntent makes each action and id
        // pair distinct. The action strings must match those compared in onReceive exactly.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_NEXT");
        PendingIntent prevIntent = createActionIntent(context, appWidgetId, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_REFRESH");
        // The refresh animation view gets an action that no branch in onReceive matches, so
        // tapping it while a refresh is running does nothing.
        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        PendingIntent hourlyNextIntent = createActionIntent(context, appWidgetId, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextIntent = createActionIntent(context, appWidgetId, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_DAILY_NEXT");

        // List items fill in these templates, so a tap on any hourly or daily row arrives in
        // onReceive as the matching NEXT action for this widget.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextIntent);
        bindDateAndHourIntents(context, remoteViews, appWidgetId);

        // Setting the action to the widget id makes this intent differ between widgets, so their
        // PendingIntents do not replace each other. selectedAddress must be non-null because its
        // formatted address is read here.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", selectedAddress.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The settings icon opens MainActivity with a marker extra. Whether the icon is shown is
        // decided below from WidgetSettings.
        Intent intentSettings = new Intent(context, MainActivity.class);
        intentSettings.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        intentSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_setting, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intentSettings, PendingIntent.FLAG_UPDATE_CURRENT));

        if (WidgetSettings.getShowSettingOnWidget(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
    }

    protected void bindAddressIntents(Context context, RemoteViews remoteViews, int appWidgetId, Address selectedAddress) { bindAddressActions(context, remoteViews, appWidgetId, selectedAddress); }

    protected void applyAddressSettings(Context context, RemoteViews remoteViews, int appWidgetId, Address selectedAddress) { bindAddressActions(context, remoteViews, appWidgetId, selectedAddress); }

    protected void applyWidgetAddress(Context context, RemoteViews remoteViews, int appWidgetId, Address selectedAddress) { bindAddressActions(context, remoteViews, appWidgetId, selectedAddress); }

    /**
     * Taps on the date and the clock become broadcasts. onReceive then decides, from the user's
     * settings, whether to open the calendar or alarm or the widget's settings.
     */
    private void bindDateAndHourIntents(Context context, RemoteViews remoteViews, int appWidgetId) {

        PendingIntent openCalendar = createActionIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent openAlarm = createActionIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");

        remoteViews.setOnClickPendingIntent(R.id.tv_widget_date, openCalendar);
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_hour, openAlarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still handles the standard widget broadcasts. The custom
        // handling below applies only to intents that carry extras.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            return;
        }
        // Stays -1 if the intent has no widget id extra.
        int appWidgetId = -1;
        String action = "";
        Bundle extras = intent.getExtras();

        if (extras.containsKey("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Broadcasts without this action extra, which includes the platform's own widget
        // broadcasts, stop here after super has handled them.
        if (action.isEmpty()) {
            return;
        }

        DebugLog.loge("[" + appWidgetId + "]: " + action);

        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        // These are separate if statements, but the action values are all different, so at most
        // one branch runs for each broadcast.
        if (action.equals("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_NEXT")) {
            navigator.showNextAddress(context, appWidgetId, getWidgetClass());
        }

        if (action.equals("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_PREVIOUS")) {
            navigator.showPreviousAddress(context, appWidgetId, getWidgetClass());
        }

        // Looks up the widget's address and clears WidgetHelper's requested mark for it before
        // asking for new data. If the address is not found, no request is made and the refresh
        // icons are left unchanged. Otherwise the widget is linked to the address, the refresh
        // request is sent, and updateRefreshState swaps the icons.
        if (action.equals("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_REFRESH")) {
            String address_id = WidgetHelper.getWidgetAddressId(context, appWidgetId);
            WidgetHelper.clearRequested(address_id);
            DebugLog.loge("address_id: " + address_id);
            Address selectedAddress = ApplicationModules.getAddressByName(context, address_id);

            if (selectedAddress != null) {
                WidgetHelper.setWidgetAddress(appWidgetId, ApplicationModules.getAddressId(selectedAddress));
                requestAddressRefresh(context, selectedAddress);
                updateRefreshState(context, appWidgetId);
            }
        }

        // The hourly and daily actions both call refreshHourlyList. Which list was tapped is
        // recorded only by the collection the widget id is added to.
        if (action.equals("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_HOURLY_NEXT")) {
            WidgetHelper.hourlyNextWidgetIds.add(String.valueOf(appWidgetId));
            WeatherUtils.refreshHourlyList(context, appWidgetId);
        }

        if (action.equals("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_DAILY_NEXT")) {
            WidgetHelper.dailyNextWidgetIds.add(String.valueOf(appWidgetId));
            WeatherUtils.refreshHourlyList(context, appWidgetId);
        }

        // The calendar and alarm taps follow the same rule: open the system app if the user's
        // setting allows it, otherwise open this widget's settings.
        if (action.equals("WIDGET_OPEN_CALENDAR")) {
            if (WidgetSettings.getOpenCalendarWhenClickDate(context)) {
                WeatherUtils.openCalendar(context);
            } else {
                openSettingsForWidget(context, appWidgetId);
            }
        }

        if (action.equals("WIDGET_OPEN_ALARM")) {
            if (WidgetSettings.getOpenAlarmWhenClickTime(context)) {
                WeatherUtils.openAlarm(context);
            } else {
                openSettingsForWidget(context, appWidgetId);
            }
        }
    }

    /**
     * If the widget's address is not found, an empty location name is sent. NEW_TASK is needed
     * because the activity is started from a receiver context. Any failure is only printed.
     */
    private void openSettingsForWidget(Context context, int appWidgetId) {
        try {
            Address address = ApplicationModules.getAddressByName(context, WidgetHelper.getWidgetAddressId(context, appWidgetId));
            String addressName = address == null ? "" : address.getFormatted_address();
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", addressName);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built when a widget has no address to show. The date uses the device's default zone, and the
     * background comes from an empty icon name, which the dark preference may still override.
     * Unlike the normal root click, this one carries the widget id instead of a location name.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLine(context, TimeZone.getDefault().getID()));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundRes(context, ""));

        // Reads the timeFormat field, which is current only if refreshFormats has run earlier in
        // this instance, as it does in onUpdate.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        bindDateAndHourIntents(context, remoteViews, appWidgetId);

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

    public RemoteViews createErrorViews(Context context, int appWidgetId) { return createEmptyViews(context, appWidgetId); }

    /**
     * Same content as createEmptyViews, but it uses the transparent layout. Instead of a
     * background drawable, it gets a blurred dark bitmap at the saved opacity.
     */
    public RemoteViews createTransparentEmptyViews(Context context, int appWidgetId) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);

        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLine(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        bindDateAndHourIntents(context, remoteViews, appWidgetId);
        applyBackgroundOpacity(context, remoteViews, appWidgetId, WidgetSettings.getOpacity(context));

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

    public RemoteViews getNoAddressViews(Context context, int appWidgetId) { return createTransparentEmptyViews(context, appWidgetId); }

    /**
     * Connects the daily and hourly lists to their RemoteViewsServices. Putting the intent's own
     * URI into its data makes the intents differ between widget ids. Extras alone do not count in
     * intent equality, so without this one adapter could be reused for several widgets.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindActions(Context context, RemoteViews remoteViews, int appWidgetId) {
        Intent dailyIntent = new Intent(context, WidgetTransparentDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        remoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    protected void bindPendingIntents(Context context, RemoteViews remoteViews, int appWidgetId) { bindActions(context, remoteViews, appWidgetId); }

    protected void applyWidgetLayout(Context context, RemoteViews remoteViews, int appWidgetId) { bindActions(context, remoteViews, appWidgetId); }

    protected void bindWidgetViews(Context context, RemoteViews remoteViews, int appWidgetId) { bindActions(context, remoteViews, appWidgetId); }

    protected void applyClickIntents(Context context, RemoteViews remoteViews, int appWidgetId) { bindActions(context, remoteViews, appWidgetId); }

    /**
     * Opacity is a fraction from 0 to 1 that is scaled to an alpha from 0 to 255: 0.6 gives 153.
     * The gradient is turned into a bitmap, blurred with radius 50 onto its own canvas, and set as
     * the background image. Only a missing resource is caught.
     */
    protected void applyBackgroundOpacity(Context context, RemoteViews remoteViews, int appWidgetId, float opacity) {

        try {
            Drawable gradientDrawable = createGradient(context, R.color.dark, R.color.dark);
            gradientDrawable.setAlpha(Math.round(opacity * 255));

            Bitmap bitmap = BlurBitmap.createBitmap(gradientDrawable);
            Canvas canvas = new Canvas(bitmap);
            BlurBitmap blurBitmap = new BlurBitmap(bitmap);

            blurBitmap.setRadius(50.0f);
            blurBitmap.draw(canvas);

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, bitmap);

        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    protected void applyWidgetSettings(Context context, RemoteViews remoteViews, int appWidgetId, float opacity) { applyBackgroundOpacity(context, remoteViews, appWidgetId, opacity); }

    protected void applyOpacity(Context context, RemoteViews remoteViews, int appWidgetId, float opacity) { applyBackgroundOpacity(context, remoteViews, appWidgetId, opacity); }

    protected void applyWidgetOpacity(Context context, RemoteViews remoteViews, int appWidgetId, float opacity) { applyBackgroundOpacity(context, remoteViews, appWidgetId, opacity); }

    /**
     * Builds a left-to-right gradient from two color resources. Both callers pass the same color,
     * so the result is one even color.
     */
    private GradientDrawable createGradient(Context context, int start, int end) {
        int colors[] = new int[]{ContextCompat.getColor(context, start), ContextCompat.getColor(context, end)};
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    }

    /**
     * Turns the user's preferences into the two format fields that the rest of this class and the
     * subclasses read.
     */
    protected void refreshFormats(Context context) {

        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * The explicit target is the runtime class, so the broadcast returns to the same provider
     * subclass. onReceive reads the action from the extra. Putting action plus id in the intent's
     * action makes each pair a separate PendingIntent even though the request code is always 0.
     * For example, NEXT for widget 42 ends in "WIDGET_NEXT42". FLAG_UPDATE_CURRENT keeps the
     * extras current.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the address id, with the refresh marker extra, to WidgetService. Any failure is only
     * logged, so callers cannot tell whether the request was sent.
     */
    protected void requestAddressRefresh(Context context, Address selectedAddress) {
        try {
            String address_id = ApplicationModules.getAddressId(selectedAddress);
            DebugLog.loge("");
            Intent intent = new Intent(context, WidgetService.class);

            intent.putExtra("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_REFRESH", "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", address_id);
            WidgetService.startWidgetWork(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    protected void requestWeather(Context context, Address selectedAddress) { requestAddressRefresh(context, selectedAddress); }

    protected void fetchWeather(Context context, Address selectedAddress) { requestAddressRefresh(context, selectedAddress); }

    protected void requestWeatherForAddress(Context context, Address selectedAddress) { requestAddressRefresh(context, selectedAddress); }

    protected void refreshWeather(Context context, Address selectedAddress) { requestAddressRefresh(context, selectedAddress); }

    /**
     * Shows the animation view instead of the refresh icon while WidgetHelper reports an address
     * for this widget, and the plain refresh icon otherwise. Uses the layout from getLayoutId,
     * which must contain both views.
     */
    protected void updateRefreshState(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (WidgetHelper.hasWidgetAddress(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Only these two views change; the rest of the widget stays as it was drawn.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    protected void bindControls(Context context, int appWidgetId) { updateRefreshState(context, appWidgetId); }

    protected void onWidgetUpdated(Context context, int appWidgetId) { updateRefreshState(context, appWidgetId); }

    protected void scheduleUpdate(Context context, int appWidgetId) { updateRefreshState(context, appWidgetId); }
}
