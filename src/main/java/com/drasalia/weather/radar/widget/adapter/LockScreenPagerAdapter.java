/*
 * Runs a two-page ViewPager for a lock screen shown from a Service. Page 0 is a compact banner
 * with a live clock, current conditions, an hourly strip and an unlock slider. Page 1 is a detail
 * page with derived readings and hourly and daily lists. Weather data comes in through the
 * constructor and refresh(), which store it and rebind whichever pages already exist; unit and
 * time-format preferences are read again on every bind. The constructor registers the adapter with
 * three observers and a minute-tick receiver, which destroyItem() and unregisterTimeTick() remove,
 * and the banner's clock views are kept in fields so each tick can redraw them.
 */
package com.drasalia.weather.radar.widget.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.LocationHelper;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Precipitation;
import com.drasalia.weather.radar.widget.models.Pressure;
import com.drasalia.weather.radar.widget.models.weather.Currently;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;
import com.drasalia.weather.radar.widget.weather.customview.UnlockBar;
import com.drasalia.weather.radar.widget.weather.events.lifecycle.LifecycleListener;
import com.drasalia.weather.radar.widget.weather.events.refresh.RefreshObserver;
import com.drasalia.weather.radar.widget.weather.events.resume.ResumeObserver;
import com.drasalia.weather.radar.widget.weather.AlertObserver;
import com.drasalia.weather.radar.widget.weather.CurrentWeatherObserver;
import com.drasalia.weather.radar.widget.weather.ForecastObserver;
import com.drasalia.weather.radar.widget.weather.presenters.Marker;
import com.drasalia.weather.radar.widget.weather.presenters.ScreenStateListener;
import com.drasalia.weather.radar.widget.weather.presenters.ViewToggleListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

public class LockScreenPagerAdapter extends PagerAdapter implements Marker, RefreshObserver, ResumeObserver, LifecycleListener {

    public interface LockScreenListener {

    }

    /**
     * Declared as a Context but always filled from the Service passed to the constructor; it is
     * used for inflation, preferences, broadcasts and the settings dialog.
     */
    private Context context;
    /**
     * May be null, in which case both bind methods skip their data-dependent work and only the
     * static views and listeners are set up.
     */
    private WeatherEntity weatherEntity;
    /**
     * Shown on both pages; refresh() replaces it with the entity's formatted address, and
     * setAddress() writes it straight into whichever pages are bound.
     */
    private String address;

    /**
     * Receives every button press on both pages and in the settings dialog, always with the
     * pressed view and a flag that is true except for the dialog's Done button.
     */
    private ViewToggleListener listener;
    private LockScreenListener callback;
    /**
     * Told onShow when an hourly list is touched, onHide when the unlock bar is touched and
     * onReset on unlock or when the lock screen is switched off.
     */
    private ScreenStateListener controller;

    /**
     * Decides whether the daily-notification toggle may be changed and whether that choice is
     * saved.
     */
    private LocationHelper permissionChecker;
    private ViewPager pager;

    /**
     * Set in instantiateItem() for position 0 and checked by refresh() to decide whether the
     * banner needs rebinding.
     */
    View bannerView;
    /**
     * Set in instantiateItem() for position 1; refresh() rebinds the detail page only when this is
     * non-null.
     */
    View homeView;
    LockScreenViews bannerHolder;
    LockScreenViews homeHolder;

    /**
     * Clock target shared with the minute tick; it points at the banner's hour view from the most
     * recent bindCompactViews() call and stays null until the banner is first bound.
     */
    private TextView timeView;
    private TextView ampmView;

    /**
     * Milliseconds added to times on the detail page and passed to the hourly adapters; it stays 0
     * until an entity's offset parses.
     */
    private int timeOffset = 0;

    /**
     * Construction has side effects that need matching cleanup: the adapter joins three observers,
     * which destroyItem() leaves, and a minute-tick receiver, which only unregisterTimeTick()
     * removes.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weatherEntity, String address, ViewToggleListener listener,
                                  LockScreenListener callback, ScreenStateListener controller, LocationHelper permissionChecker,
                                  ViewPager pager) {
        this.context = context;
        this.weatherEntity = weatherEntity;
        this.listener = listener;
        this.callback = callback;
        this.controller = controller;
        this.address = address;
        // Registration happens in the constructor, so the adapter receives updates before any page
        // is instantiated.
        CurrentWeatherObserver.register(this);
        ForecastObserver.register(this);
        AlertObserver.register(this);
        this.permissionChecker = permissionChecker;
        this.pager = pager;

        // ACTION_TIME_TICK is delivered once a minute and only to receivers registered in code
        // like this one, not to receivers declared in the manifest.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Without an entity the offset keeps its default of 0 until refresh() supplies one.
        if (weatherEntity != null) {
            readOffset(weatherEntity);
        }
    }

    /**
     * Writes timeOffset only when parsing succeeds, so a later entity with a bad offset keeps the
     * earlier value.
     */
    private void readOffset(WeatherEntity weatherEntity) {
        try {
            // The offset is in hours, possibly fractional, and is turned into milliseconds.
            // For example, "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms and "-7" gives
            // -25,200,000 ms. A value that does not parse as a number leaves the offset as it was.
            // The int cast is fine because any real offset stays far below the int limit.
            this.timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Stays registered on the Service's context until unregisterTimeTick() is called.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateDetailVisibility() is reused here as the clock refresh, so the banner time
            // advances once a minute.
            updateDetailVisibility();
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so a
     * second call is caught and only printed.
     */
    public void unregisterTimeTick() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 builds the banner and position 1 the detail page, matching getCount() of 2; each
     * call inflates a new view and a new holder, replacing any earlier ones kept in the fields.
     */
    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {
            case 0:
                // setting lockView is banner
                assert inflater != null;
                bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                // The inflated view itself is returned as the page key, which is why
                // isViewFromObject() can compare by identity.
                container.addView(bannerView, 0);
                bannerHolder = new LockScreenViews();
                bindCompactViews(bannerView, bannerHolder);
                return bannerView;

            case 1:
                // setting Lockview is View Details
                assert inflater != null;
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                // Index 1 places the detail page after the banner inside the container's child
                // list.
                container.addView(homeView, 1);
                homeHolder = new LockScreenViews();
                bindDetails(homeView, homeHolder);
                return homeView;

            // Not reached while getCount() returns 2.
            default:
                return null;
        }
    }

    /**
     * Updates only views that exist; with no pages instantiated, the stored address is used when
     * the pages are bound later.
     */
    public void setAddress(String address) {
        this.address = address;

        try {
            DebugLog.loge(address);
            if (bannerHolder != null) {
                // When bindCompactViews() ended before filling the address view, the view is
                // looked up here on demand.
                if (bannerHolder.addressView == null)
                    bannerHolder.addressView = (TextView) bannerView.findViewById(R.id.tv_address_lock);

                bannerHolder.addressView.setText(address);
            }

            // nameView is only filled by bindDetails() when an entity is present, so the same lazy
            // lookup is used here.
            if (homeHolder != null) {
                if (homeHolder.nameView == null)
                    homeHolder.nameView = (TextView) homeView.findViewById(R.id.tv_name_lock);

                homeHolder.nameView.setText(address);
            }
        } catch (Exception err) {
            DebugLog.loge(err);
        }
    }

    /**
     * A null entity is stored as-is and still triggers rebinding, which then resets listeners and
     * the unlock bar but leaves the shown data unchanged.
     */
    public void refresh(WeatherEntity weatherEntity) {
        this.weatherEntity = weatherEntity;
        if (weatherEntity != null) {
            // The entity's formatted address replaces any value set earlier through setAddress().
            address = weatherEntity.getAddressFormatted();
            readOffset(weatherEntity);
        }
        // The view and holder fields are set together in instantiateItem(), so a non-null view
        // means its holder exists.
        if (bannerView != null) bindCompactViews(bannerView, bannerHolder);
        if (homeView != null) bindDetails(homeView, homeHolder);
    }

    /**
     * rateButton is only looked up by bindDetails() when data is present; before that the null
     * access throws, and the exception is caught and logged.
     */
    public void hideRateButton() {
        try {
            if (homeHolder != null) {
                homeHolder.rateButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Bind data for Weather Details screen
     *
     * @param view       View
     * @param lockHolder lockHolder
     */
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void bindDetails(View view, LockScreenViews lockHolder) {
        // All views are looked up again on every call, so repeated binding from refresh() points
        // the holder at the current views.
        if (weatherEntity != null) {
            int iconRes;
            iconRes = WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon());
            // The check is case-sensitive; a summary containing "Humid" replaces the icon from
            // WeatherUtils with the humidity drawable on both image views.
            if (weatherEntity.getCurrently().getSummary().contains("Humid")) {
                iconRes = R.drawable.humidity;
            }
            // Stored as a string: only "true", in any case, gives Fahrenheit; a missing or other
            // value gives Celsius, and the same rule gives 24-hour time below.
            String unitTemperature = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);

            boolean isFahrenheit = Boolean.parseBoolean(unitTemperature);

            String format12H = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);

            boolean is12H = Boolean.parseBoolean(format12H);

            lockHolder.adsBannerLayout = (LinearLayout) view.findViewById(R.id.ll_ads_banner_lock_screen);
            lockHolder.nativeAdTopLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            lockHolder.nativeAdBottomLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            lockHolder.detailTemperatureView = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            lockHolder.detailTemperatureUnitView = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            lockHolder.detailTemperatureMaxView = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            lockHolder.detailTemperatureMinView = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            lockHolder.detailWindDirectionView = (TextView) view.findViewById(R.id.tv_wind_details);
            lockHolder.detailWindSpeedView = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            lockHolder.detailSummaryView = (TextView) view.findViewById(R.id.tv_summary_details);
            lockHolder.precipTypeIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            lockHolder.detailDayList = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            lockHolder.detailHourList = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            lockHolder.nameView = (TextView) view.findViewById(R.id.tv_name_lock);
            lockHolder.humidityView = (TextView) view.findViewById(R.id.tvHumidity);
            lockHolder.precipitationView = (TextView) view.findViewById(R.id.tvPrecipitation);
            lockHolder.feelsLikeView = (TextView) view.findViewById(R.id.tvWillHome);
            lockHolder.sunriseView = (TextView) view.findViewById(R.id.tvSunrise);
            lockHolder.dewPointView = (TextView) view.findViewById(R.id.tvDewPoint);
            lockHolder.cloudCoverView = (TextView) view.findViewById(R.id.tvCloudCover);
            lockHolder.pressureView = (TextView) view.findViewById(R.id.tvPressure);
            lockHolder.sunsetView = (TextView) view.findViewById(R.id.tvSunset);
            lockHolder.chanceOfRainView = (TextView) view.findViewById(R.id.tv_chance_of_rain);
            lockHolder.uvIndexView = (TextView) view.findViewById(R.id.tv_uv_index);
            lockHolder.moonPhaseView = (TextView) view.findViewById(R.id.tv_moon_phases);
            lockHolder.moonPhaseIcon = (ImageView) view.findViewById(R.id.iv_moon_phases);
            lockHolder.detailWeatherIcon = (ImageView) view.findViewById(R.id.ivWeatherHome);
            lockHolder.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            lockHolder.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

            // The button is only hidden here and never shown again by this method, so once the
            // page is bound offline it stays hidden until the view is inflated anew.
            if (!UtilsLib.isNetworkConnect(context)) {
                lockHolder.rateButton.setVisibility(View.GONE);
            }

            Currently currently = weatherEntity.getCurrently();
            ArrayList<DataDay> daily = weatherEntity.getDaily().getData();
            ArrayList<DataHour> hourly = weatherEntity.getHourly().getData();
            // The daily list must have at least one entry; its first entry supplies today's min
            // and max, sunrise, sunset and moon phase.
            DataDay today = weatherEntity.getDaily().getData().get(0);

            String timezone = weatherEntity.getTimezone();

            lockHolder.nameView.setText(address);
            lockHolder.nameView.setSelected(true);

            // Share and rate both just report the tap to the ViewToggleListener.
            lockHolder.shareButton.setOnClickListener(v -> {
                onShareClick(v);
            });

            lockHolder.rateButton.setOnClickListener(v -> {
                onRateClick(v);
            });

            // Cloud cover and humidity are fractions turned into rounded percentages, for example
            // 0.42 gives "42 %".
            lockHolder.cloudCoverView.setText(String.format("%s %%", String.valueOf(Math.round(currently.getCloudCover() * 100.0))));
            lockHolder.precipTypeIcon.setImageResource(iconRes);
            lockHolder.detailWeatherIcon.setImageResource(iconRes);
            lockHolder.humidityView.setText(String.format("%s %%", String.valueOf(Math.round(currently.getHumidity() * 100.0))));
            lockHolder.detailSummaryView.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));
            lockHolder.detailWindDirectionView.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            lockHolder.uvIndexView.setText(WeatherUtils.getUvIndexText(context, currently.getUvIndex()));
            // The moon phase is stored as a string and parsed to a double before both the text and
            // the icon are chosen from it.
            lockHolder.moonPhaseView.setText(WeatherUtils.getMoonPhaseText(Double
                    .parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            lockHolder.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double
                    .parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Builds text such as "(Rain) 35%", using the precip-type text from WeatherUtils and
            // the probability as a percentage.
            StringBuilder precipitation = new StringBuilder();
            precipitation.append("(").append(WeatherUtils.getPrecipTypeText(context, currently.getPrecipType())).append(")");
            try {
                // A null probability becomes "0", and the int cast truncates, so "0.357" gives 35;
                // an unparseable value falls into the catch, which writes 0.
                precipitation.append(" ").append((int) ((Float.parseFloat(
                        (currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability())) * 100)));
            } catch (NumberFormatException ignored) {
                precipitation.append(" ").append(0);
            }
            precipitation.append("%");
            lockHolder.chanceOfRainView.setText(precipitation.toString().trim());

            // Sunrise and sunset are in seconds and are multiplied by 1000L into milliseconds
            // before being formatted with timeOffset, as "HH:mm" in 24-hour mode or "hh:mm a" in
            // 12-hour mode.
            if (!is12H) {
                lockHolder.sunriseView.setText(
                        TimeFormatter.formatTime(
                                weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                                timeOffset, "HH:mm"));
                lockHolder.sunsetView.setText(
                        TimeFormatter.formatTime(
                                weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                                timeOffset, "HH:mm"));

            } else {
                lockHolder.sunriseView.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        timeOffset, "hh:mm a"));
                lockHolder.sunsetView.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        timeOffset,
                        "hh:mm a"));
            }

            // The unit preference defaults to mbar; mmHg and inHg go through WeatherUtils
            // conversions, while hPa and any other value show the raw pressure rounded, for
            // example 1013.4 shows as 1013.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
                    .equals(Pressure.mmHg.toString())) {
                lockHolder.pressureView.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure()))) + " " + context
                        .getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
                    .equals(Pressure.inHg.toString())) {
                lockHolder.pressureView.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure()))) + " " + context
                        .getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
                    .equals(Pressure.hPa.toString())) {
                lockHolder.pressureView.setText(
                        String.valueOf(Math.round(currently.getPressure())) + " " + context
                                .getString(R.string.unit_hPa));
            } else {
                lockHolder.pressureView.setText(
                        String.valueOf(Math.round(currently.getPressure())) + " " + context
                                .getString(R.string.unit_mbar));
            }
            // Shows at least one integer digit and up to six decimals with trailing zeros dropped,
            // so 0.5 gives "0.5", 2.0 gives "2" and 0.0012345678 gives "0.001235".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");

            lockHolder.detailWindSpeedView.setText(WeatherUtils.getWindSpeedText(context, currently.getWindSpeed()));

            // Only the mm branch converts through WeatherUtils.toMillimeters; the inch branch
            // formats the raw intensity.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equals(Precipitation.mm.toString())) {
                lockHolder.precipitationView.setText(String.valueOf(
                        decimalFormat.format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " " + context
                                .getString(R.string.unit_mm)));
            } else {
                lockHolder.precipitationView.setText(String.format("%s %s", String.valueOf(decimalFormat.format(currently.getPrecipIntensity())),
                        context.getString(R.string.unit_in)));
            }

            // Entity temperatures are shown as they are in Fahrenheit mode and passed through
            // WeatherUtils.toCelsius otherwise, each rounded to a whole number.
            if (isFahrenheit) {
                lockHolder.feelsLikeView.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
                lockHolder.detailTemperatureUnitView.setText("f");
                lockHolder.detailTemperatureView.setText(String.format("%d", Math.round(currently.getTemperature())));
                lockHolder.detailTemperatureMinView.setText(String.format("%d", Math.round(today.getTemperatureMin())));
                lockHolder.detailTemperatureMaxView.setText(String.format("%d", Math.round(today.getTemperatureMax())));
                lockHolder.dewPointView.setText(String.valueOf(Math.round(currently.getDewPoint())));

            } else {
                lockHolder.feelsLikeView.setText(String
                        .format("%d", Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature()))));
                lockHolder.detailTemperatureUnitView.setText("c");
                // Only rounded values from 1 to 9 get a leading zero: 3.4 shows as "03", while 0,
                // 12 and -2 show as "0", "12" and "-2".
                if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & Math
                        .round(WeatherUtils.toCelsius(currently.getTemperature())) > 0) {
                    lockHolder.detailTemperatureView.setText(
                            String.format("0%d", Math.round(WeatherUtils.toCelsius(currently.getTemperature()))));
                } else {
                    lockHolder.detailTemperatureView.setText(
                            String.format("%d", Math.round(WeatherUtils.toCelsius(currently.getTemperature()))));
                }
                lockHolder.detailTemperatureMinView.setText(String
                        .format("%d", Math.round(WeatherUtils.toCelsius(today.getTemperatureMin()))));
                lockHolder.detailTemperatureMaxView.setText(String
                        .format("%d", Math.round(WeatherUtils.toCelsius(today.getTemperatureMax()))));
                lockHolder.dewPointView.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(currently.getDewPoint()))));
            }

            // A new adapter and layout manager are created on each bind, replacing those from any
            // earlier call; the adapter also receives this instance as its last argument.
            HourViewAdapter hourAdapter = new HourViewAdapter(context, hourly, timeOffset,
                    isFahrenheit, is12H, null, this);

            LinearLayoutManager hour_layout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                    false);

            lockHolder.detailHourList.setLayoutManager(hour_layout);
            lockHolder.detailHourList.setItemAnimator(new DefaultItemAnimator());
            lockHolder.detailHourList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            // The daily adapter gets the timezone name rather than timeOffset, unlike the hourly
            // adapters.
            DailyTemperatureAdapter adapter = new DailyTemperatureAdapter(context, daily, timezone, isFahrenheit, null, null);

            LinearLayoutManager day_layout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

            lockHolder.detailDayList.setLayoutManager(day_layout);
            lockHolder.detailDayList.setItemAnimator(new DefaultItemAnimator());

            // With nested scrolling off, the daily list scrolls along with its parent layout
            // instead of on its own.
            lockHolder.detailDayList.setNestedScrollingEnabled(false);
            // The 600-pixel minimum height is set only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lockHolder.detailDayList.setMinimumHeight(600);
            }
            lockHolder.detailDayList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Touching the hourly strip tells the controller to show before the list handles the
            // event.
            lockHolder.detailHourList.setOnTouchListener((v, event) -> {
                return onDetailHourTouch(lockHolder, v, event);
            });
        }
    }

    private void onShareClick(View v) {
        listener.onViewToggle(v, true);
    }

    private void onRateClick(View v) {
        listener.onViewToggle(v, true);
    }

    /**
     * Calls the list's own onTouchEvent and returns its result, so the event counts as consumed
     * whenever the list handles it.
     */
    private boolean onDetailHourTouch(LockScreenViews lockHolder, View v, MotionEvent event) {
        if (controller != null) {
            controller.onShow();
        }
        return lockHolder.detailHourList.onTouchEvent(event);
    }

    /**
     * The whole bind is inside a try whose catch ignores every exception, so a failure at any step
     * leaves the remaining banner views unbound without any log entry.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCompactViews(View view, LockScreenViews lockHolder) {
        try {
            String unitTemperature = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
            boolean isFahrenheit = Boolean.parseBoolean(unitTemperature);

            String format12H = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
            boolean is12H = Boolean.parseBoolean(format12H);

            lockHolder.nativeAdLeftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
            lockHolder.summaryView = (TextView) view.findViewById(R.id.tv_summary_lock);
            lockHolder.temperatureUnitView = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            lockHolder.timeHourView = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            lockHolder.timeAmPmView = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            lockHolder.dayView = (TextView) view.findViewById(R.id.tv_time_day_lock);
            lockHolder.temperatureView = (TextView) view.findViewById(R.id.tv_temperature_lock);
            lockHolder.temperatureMaxView = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            lockHolder.temperatureMinView = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            lockHolder.windSpeedView = (TextView) view.findViewById(R.id.tv_wind_speed);
            lockHolder.weatherIconView = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            lockHolder.hourList = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            lockHolder.settingsButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
            lockHolder.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
            lockHolder.addressView = (TextView) view.findViewById(R.id.tv_address_lock);
            lockHolder.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);

            // These are captured before the weatherEntity check so the clock still works with no
            // weather data. In that case it stays blank until the first minute tick, because the
            // immediate updateDetailVisibility() call below only runs when data is present.
            timeView = lockHolder.timeHourView;
            ampmView = lockHolder.timeAmPmView;

            // Resetting on every bind returns the slider to its start position after each refresh.
            lockHolder.unlockBar.reset();

            // Finishing the slide calls onUnlock(), which asks the controller to reset.
            lockHolder.unlockBar.setOnUnlockListener(this::onUnlock);
            // onUnlockTouch() returns false, so the unlock bar still receives and handles the
            // touch after the controller is told to hide.
            lockHolder.unlockBar.setOnTouchListener(this::onUnlockTouch);
            // The holder is captured so the settings dialog can be cached on this page's holder
            // and reused.
            lockHolder.settingsButton.setOnClickListener(v -> onSettingsClick(lockHolder, v));
            lockHolder.cameraButton.setOnClickListener(this::onCameraClick);
            lockHolder.hourList.setOnTouchListener((v, event) -> {
                return onCompactHourTouch(lockHolder, v, event);
            });

            // Everything from here on needs data, including the first clock draw, the date line
            // and the hourly strip.
            if (weatherEntity != null) {
                Currently currently = weatherEntity.getCurrently();
                // Like the detail page, this needs at least one daily entry to read today's min
                // and max.
                DataDay today = weatherEntity.getDaily().getData().get(0);

                int iconRes = WeatherUtils.getWeatherIcon(currently.getIcon());

                if (currently.getSummary().contains("Humid")) {
                    iconRes = R.drawable.humidity;
                }
                lockHolder.unlockBar.setContentDescription("Gif");
                lockHolder.addressView.setText(address);
                // The date comes from the device's current time, not from timeOffset.
                lockHolder.dayView.setText(WeatherUtils.formatDate(context, System.currentTimeMillis()));

                lockHolder.summaryView.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));
                lockHolder.weatherIconView.setImageResource(iconRes);
                // Draws the clock right away instead of waiting up to a minute for the next tick.
                updateDetailVisibility();

                lockHolder.windSpeedView.setText(WeatherUtils.getWindSpeedText(context, currently.getWindSpeed()));

                // Same unit rules as the detail page: raw values in Fahrenheit,
                // WeatherUtils.toCelsius otherwise, with a leading zero only for rounded values 1
                // to 9.
                if (isFahrenheit) {
                    lockHolder.temperatureView.setText(String.valueOf("" + Math.round(currently.getTemperature())));
                    lockHolder.temperatureMinView.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    lockHolder.temperatureMaxView.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    lockHolder.temperatureUnitView.setText("f");
                } else {
                    lockHolder.temperatureUnitView.setText("c");
                    if ((Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10) & (Math
                            .round(WeatherUtils.toCelsius(currently.getTemperature())) > 0)) {
                        lockHolder.temperatureView.setText(
                                "0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
                    } else {
                        lockHolder.temperatureView.setText(
                                String.valueOf("" + Math.round(WeatherUtils.toCelsius(currently.getTemperature()))));
                    }
                    lockHolder.temperatureMinView.setText(String
                            .valueOf(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin()))));
                    lockHolder.temperatureMaxView.setText(String
                            .valueOf(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax()))));
                }

                // The hourly strip reads the same 12-hour flag and timeOffset as the detail page's
                // hourly list.
                ArrayList<DataHour> hourly = weatherEntity.getHourly().getData();
                HourViewAdapter hourAdapter = new HourViewAdapter(context, hourly, timeOffset,
                        isFahrenheit, is12H, null, this);
                LinearLayoutManager layout = new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL, false);
                lockHolder.hourList.setLayoutManager(layout);
                lockHolder.hourList.setItemAnimator(new DefaultItemAnimator());
                lockHolder.hourList.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    private void onUnlock() {
        if (controller != null) {
            controller.onReset();
        }
    }

    /**
     * Fires on every touch of the unlock bar, before any unlock completes.
     */
    private boolean onUnlockTouch(View v, MotionEvent event) {
        controller.onHide();
        return false;
    }

    /**
     * The toggle is reported before the dialog opens; the Done button later reports false.
     */
    private void onSettingsClick(LockScreenViews lockHolder, View view) {
        listener.onViewToggle(view, true);
        showSettingsDialog(lockHolder, view);
    }

    private void onCameraClick(View v) {
        listener.onViewToggle(v, true);
    }

    /**
     * Same handling as the detail page's hourly list, applied to the banner strip.
     */
    private boolean onCompactHourTouch(LockScreenViews lockHolder, View v, MotionEvent event) {
        if (controller != null) {
            controller.onShow();
        }
        return lockHolder.hourList.onTouchEvent(event);
    }

    /**
     * Each page gets its own holder; the banner fills the first group of fields and the detail
     * page the second, so the other page's fields stay null.
     */
    private class LockScreenViews {

        /**
         * Created on first use by showSettingsDialog() and then reused for this holder.
         */
        private Dialog settingsDialog;

        TextView nameView;
        TextView timeHourView;
        TextView timeAmPmView;
        TextView dayView;
        TextView temperatureUnitView;
        TextView temperatureView;
        TextView temperatureMaxView;
        TextView temperatureMinView;

        TextView windSpeedView;
        TextView addressView;
        TextView summaryView;
        ImageView weatherIconView;
        UnlockBar unlockBar;
        ImageView settingsButton;
        ImageView cameraButton;
        RecyclerView hourList;

        LinearLayout nativeAdLeftLayout;

        /**
         * Filled only by bindDetails(), and only when weather data is present.
         */
        TextView detailTemperatureView;
        TextView detailTemperatureUnitView;
        TextView detailTemperatureMaxView;
        TextView detailTemperatureMinView;
        TextView detailWindSpeedView;
        TextView detailWindDirectionView;
        TextView detailSummaryView;
        TextView humidityView;
        TextView precipitationView;

        TextView feelsLikeView;
        TextView sunriseView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView pressureView;
        TextView sunsetView;
        TextView chanceOfRainView;
        TextView moonPhaseView;
        TextView uvIndexView;
        ImageView moonPhaseIcon;
        ImageView precipTypeIcon;
        ImageView detailWeatherIcon;
        ImageView shareButton;
        ImageView rateButton;

        RecyclerView detailHourList;
        RecyclerView detailDayList;

        LinearLayout nativeAdTopLayout;
        LinearLayout nativeAdBottomLayout;

        LinearLayout adsBannerLayout;
    }

    /**
     * The dialog is built once per holder, while the toggle states and the Done listener are set
     * again on every show, so the dialog always reflects the stored preferences.
     */
    private void showSettingsDialog(LockScreenViews lockHolder, View view) {

        if (lockHolder.settingsDialog == null) {

            lockHolder.settingsDialog = new Dialog(context);

            // The transparent window background lets the inflated layout define the dialog's
            // visible shape.
            Objects.requireNonNull(lockHolder.settingsDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            assert inflater != null;
            @SuppressLint("InflateParams") View dialog = inflater.inflate(R.layout.dialog_lock_screen_settings, null);

            // requestFeature has to come before setContentView, which is why it runs ahead of it
            // here.
            lockHolder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The context is a Service with no activity window, so the dialog needs an overlay
            // window type: TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT on older
            // versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                //noinspection deprecation
                lockHolder.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                //noinspection deprecation
                lockHolder.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            lockHolder.settingsDialog.setContentView(dialog);
            lockHolder.settingsDialog.setCancelable(true);
            WeatherUtils.setViewSize(context, dialog, 90, -1);
        }

        ToggleButton lockScreenToggle = (ToggleButton) lockHolder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton notificationToggle = (ToggleButton) lockHolder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = (TextView) lockHolder.settingsDialog.findViewById(R.id.tvDoneLock);

        // The daily-notification preference is a string parsed as a boolean, while the lock-screen
        // preference is a real boolean; each must be read and written through its matching
        // accessor.
        notificationToggle
                .setChecked(Boolean.parseBoolean(
                        PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));

        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // Without permission the toggle shows the stored state but the user cannot change it.
        if (permissionChecker.hasPermission()) {
            notificationToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
        }

        // Replaced on every show, so the lambda always captures the current toggles and holder.
        tvDone.setOnClickListener(v -> onSettingsDone(lockHolder, notificationToggle, lockScreenToggle, v));

        lockHolder.settingsDialog.show();
    }

    /**
     * Runs in a fixed order: report the toggle, dismiss, send the unlock broadcast, apply the
     * notification choice, and then handle the lock-screen toggle.
     */
    private void onSettingsDone(LockScreenViews lockHolder, ToggleButton notificationToggle, ToggleButton lockScreenToggle, View v) {
        listener.onViewToggle(v, false);
        lockHolder.settingsDialog.dismiss();
        // Sent with an app-specific action string, so only receivers registered for that exact
        // action receive it.
        sendUnlockBroadcast();
        // With permission, the schedule and the saved preference change together; without it
        // nothing is saved and a toast explains why.
        if (permissionChecker.hasPermission()) {
            if (notificationToggle.isChecked()) {
                NotificationScheduler.schedule(context);
                PreferenceHelper
                        .saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
            } else {
                NotificationScheduler.cancel(context);
                PreferenceHelper
                        .saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
            }
        } else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG)
                    .show();
        }
        // Only switching off is handled here; a checked toggle leaves the stored lock-screen value
        // untouched.
        if (!lockScreenToggle.isChecked()) {
            PreferenceHelper
                    .saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            // The preference is saved first, then the lock service is stopped and the controller
            // reset.
            stopLockService();
            controller.onReset();
        }
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));
    }

    /**
     * Has to match the cases handled in instantiateItem().
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Works by identity because instantiateItem() returns the page view itself as the key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Destroying either page removes the whole adapter from all three observers, not only the page
     * being destroyed.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        CurrentWeatherObserver.unregister(this);
        ForecastObserver.unregister(this);
        AlertObserver.unregister(this);
    }

    @Override
    public void onTemperatureUnitChanged() {
        // Nothing to do here.
    }

    /**
     * Called from the minute tick and from bindCompactViews(); it does nothing until the banner
     * has provided its clock views.
     */
    @Override
    public void updateDetailVisibility() {
        if (timeView != null && ampmView != null) {
            try {
                // The 12-hour preference is read again on each call, so a format change shows up
                // at the next tick.
                String format12H = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
                boolean is12H = Boolean.parseBoolean(format12H);

                // Uses the device's current time without timeOffset, for example showing "14:05"
                // with an empty marker in 24-hour mode.
                if (!is12H) {
                    timeView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    ampmView.setText("");
                } else {
                    // In 12-hour mode the time and the marker come from separate reads of the
                    // current time with the patterns "hh:mm" and "a".
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeView.setText(time);
                    ampmView.setText(ampm);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public void onTimeFormatChanged() {
        // Nothing to do here.
    }

    @Override
    public void onDateFormatChanged() {
        // Nothing to do here.
    }

    @Override
    public void onWindSpeedUnitChanged() {
        // Nothing to do here.
    }
}
