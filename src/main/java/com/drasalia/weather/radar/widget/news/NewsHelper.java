/*
 * Decides at most once per calendar day whether to draw a weather banner over other apps, and then
 * draws it. The unlock broadcast registered by init and a direct call to start both go through
 * showNewsIfDue, which needs the enabled flag, the overlay permission and a stored shown-day that
 * differs from today. showNews then reads the first stored address and its cached weather, builds
 * a text view and adds it to the window manager. The static newsView stops a second banner from
 * being added until a tap removes the first.
 */
package com.drasalia.weather.radar.widget.news;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.Currently;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * "Today weather news": once a day, the first time the phone is unlocked (or the app starts), a
 * banner with today's weather for the first place in the list is drawn over other apps. It needs
 * the overlay permission; a tap closes it.
 */
public class NewsHelper {

    /**
     * Preference key of the on/off flag; an unset flag reads as false.
     */
    private static final String KEY_NEWS_ENABLED = "KEY_WEATHER_NEWS";
    /**
     * Holds the yyyyMMdd string of the last day a banner was added; comparing it with today()
     * limits the banner to once per day.
     */
    private static final String KEY_NEWS_SHOWN_DAY = "KEY_WEATHER_NEWS_SHOWN_DAY";

    /**
     * The banner currently attached, or null; it is set only after addView returns and is cleared
     * by the tap handler.
     */
    private static View newsView;

    public static void init(Application application) {
        // No reference to this anonymous receiver is kept, so it stays registered with the
        // application context for as long as the process lives.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showNewsIfDue(context);
            }
        }, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public static void start(Application application) {
        showNewsIfDue(application);
    }

    /**
     * The day key depends only on the calendar day, so every call within one day gives the same
     * eight-digit string and string equality is enough.
     */
    private static String today() {
        return WeatherUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd");
    }

    private static void showNewsIfDue(Context context) {
        // With no stored day, the default never equals today's eight-digit string, so the first
        // due call on a fresh install shows the banner.
        if (isNewsEnabled(context) && WeatherUtils.canDrawOverlays(context)
                && !today().equals(SharedPreference.getString(context, KEY_NEWS_SHOWN_DAY, ""))) {
            showNews(context);
        }
    }

    public static boolean isNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_NEWS_ENABLED, false);
    }

    /**
     * Alias of isNewsEnabled; both names read the same preference key.
     */
    public static boolean isWeatherNewsEnabled(Context context) { return isNewsEnabled(context); }

    public static void setNewsEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, KEY_NEWS_ENABLED, enabled);
        // The event is posted after the write so subscribers read the new value; it is posted even
        // when the value did not change.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    /**
     * Alias of setNewsEnabled, so it also posts the status event.
     */
    public static void setWeatherNewsEnabled(Context context, boolean enabled) { setNewsEnabled(context, enabled); }

    /** News is on from the first launch; the home screen then asks for the overlay permission. */
    public static void seedDefaultNews(Context context) {
        // Goes through setNewsEnabled, so subscribers also receive the status event here.
        setNewsEnabled(context, true);
    }

    /** Shows the banner unless one is showing or no weather is stored yet. */
    public static void showNews(Context context) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // A non-null newsView means a banner is already attached; without this check a second view
        // would be stacked on top of it.
        if (newsView != null || WeatherUtils.isEmpty(addresses)) {
            return;
        }
        // Only the first address is used; the emptiness check above guarantees that it exists.
        Address address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context,
                ApplicationModules.getAddressId(address));
        // Returns before the day is recorded, so a later unlock on the same day tries again once
        // weather is stored.
        if (weather == null || weather.getCurrently() == null) {
            return;
        }
        // All texts come from a context that carries the app's chosen locale, not from the
        // caller's context.
        Context localized = LocaleHelper.applyLocale(context.getApplicationContext());
        Currently currently = weather.getCurrently();
        // The current temperature is held in Fahrenheit, so °F only rounds it while °C converts it
        // first; for example, 68.4 is shown as 68°F.
        String temperature = WeatherUtils.isFahrenheit(context)
                ? Math.round(currently.getTemperature()) + "°F"
                : Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "°C";

        TextView view = new TextView(localized);
        view.setText(localized.getString(R.string.lbl_today_weather_news) + "\n" + address.getFormatted_address()
                + "\n" + temperature + " " + WeatherUtils.translateSummary(currently.getSummary(), localized));
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCC000000);
        // Converts 16 dp to pixels: on a display density of 2.0 this gives 32 px on each side.
        int padding = Math.round(16 * localized.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        WindowManager windowManager = (WindowManager) localized.getSystemService(Context.WINDOW_SERVICE);
        // The tap removes the view and clears newsView, so a later due call may add a new banner.
        view.setOnClickListener(v -> {
            windowManager.removeView(v);
            newsView = null;
        });
        // addView runs before newsView and the shown-day are written, so if it throws, neither is
        // recorded.
        windowManager.addView(view, params);
        newsView = view;
        // Once this is stored, no further banner appears that day, even if this one is closed at
        // once.
        SharedPreference.setString(context, KEY_NEWS_SHOWN_DAY, today());
    }
}
