/*
 * Shows one saved location's weather: current conditions, hourly and daily forecast lists with
 * charts, and an embedded radar web page, or a page of ads when the address is an ad entry.
 * updateAddress drives a page: it picks ads or weather, draws cached data through updateUi, and
 * calls refreshWeather when that data is stale, whose network reply comes back through onSuccess
 * or onFailure. updateUi fills every text view from a WeatherEntity and stores it in
 * weatherEntity. It then rebuilds both adapters, which rebuild the hourly line chart off the main
 * thread and the daily bars, and asks updateRadarState to load the radar. The radar follows the
 * pageLoaded and pageLoading flags: neither set schedules a load, the web client sets them as the
 * page starts, finishes or fails, and onDestroyView tears the web view down. The unit and format
 * callbacks redraw only the affected texts from the stored currently and today values, so they
 * show the last drawn data.
 */
package com.drasalia.weather.radar.widget.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.adapter.DailyChartAdapter;
import com.drasalia.weather.radar.widget.adapter.DailyForecastAdapter;
import com.drasalia.weather.radar.widget.adapter.HourlyAdapter;
import com.drasalia.weather.radar.widget.custom.ChartMarkerView;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.helpers.AppLinks;
import com.drasalia.weather.radar.widget.helpers.DeviceUtils;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.layers.WeatherOverlay;
import com.drasalia.weather.radar.widget.models.BarChartItem;
import com.drasalia.weather.radar.widget.models.Precipitation;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.Currently;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.WeatherRequest;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.drasalia.weather.radar.widget.weather.presenters.ItemClickListener;
import com.drasalia.weather.radar.widget.weather.presenters.ViewToggleListener;
import com.drasalia.weather.radar.widget.weather.presenters.Marker;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Receives view clicks, swipe refresh, adapter item clicks and toggles through the implemented
 * listener interfaces; request replies arrive through the overridden onSuccess, onFailure and
 * onErrorResponse.
 */
public class WeatherHomeFragment extends WeatherFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ItemClickListener, ViewToggleListener,
        Marker {

    /**
     * The starting value of 70 is replaced when onCreate(Bundle) runs.
     */
    public static int hourItemWidth = 70;
    /**
     * Inflated in onCreateView; initViews finds every child view through it, so initViews must run
     * after inflation.
     */
    private View rootView;
    private View radarContainer;
    private LineChart hourlyChart;
    private HourlyAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;

    /**
     * Filled by updateUi; several are rewritten later by the unit and format callbacks without a
     * full redraw.
     */
    private TextView dateText, summaryText, temperatureText, hourText, hourTypeText,
            humidityText, precipitationText, feelsLikeText, sunriseText, dewPointText,
            cloudCoverText, uvIndexText, moonPhasesText, sunsetText, maxTemperatureText,
            windText, minTemperatureText, chanceOfRainText, weatherDetailText, currentlyDetailText,
            pressureText, temperatureUnitText, rainProbabilityText;

    private SwipeRefreshLayout swipeRefresh;
    private ScrollView weatherScroll, adsScroll;
    private RecyclerView hourlyRecycler, dailyRecycler, dailyChartRecycler;
    /**
     * nativeHomeAdLayout is hidden when more than three addresses are saved; the native and bottom
     * containers start hidden in initViews and receive banners from updateAdLayout.
     */
    private LinearLayout nativeAdView, bottomAdView, adsTwoLayout, nativeHomeAdLayout,
            currentlyDetailLayout, weatherDetailLayout, clickLocationLayout, weatherLayout,
            bottomNativeAdView;
    private RelativeLayout adsLayout;
    private WebView radarWebView;
    private ImageView fakeRadarMap, precipTypeIcon, weatherIcon, ivMoonPhases, shareButton,
            radarAddressButton, rateButton;

    /**
     * Created on the first detail click and reused for both detail dialogs.
     */
    private WeatherDialogs detailDialog;
    private TextView radarOverlayText;
    private ProgressBar radarProgress;
    /**
     * Set in onDestroyView and cleared in onResume; loadRadarWebPage returns at once while it is
     * set, so a load delayed by updateRadarState does not start after the view is gone.
     */
    private volatile boolean paused = false;
    /**
     * True once the radar page has finished; reset by load errors and stopRadar. With pageLoading
     * it forms three states: idle (both false) schedules a load, loading keeps the web view
     * hidden, loaded shows and resumes it.
     */
    private volatile boolean pageLoaded = false;
    private volatile boolean pageLoading = false;
    /**
     * Copied from the activity's offlineMode flag in onCreateView and applied to the rate button
     * by setRated; true hides the button.
     */
    private boolean rated = false;
    private WeatherRequest weatherRequester;
    /**
     * Set only through updateAddress; when true, updateUi also writes each drawn entity to shared
     * preferences under KEY_ADD_DATABASE_WEATHER.
     */
    private boolean saveToDb;

    /**
     * Zone id of the last drawn entity; it stays null until updateUi runs, which
     * onTimeFormatChanged uses as its guard.
     */
    private String timeZoneId;
    /**
     * Offset in milliseconds passed to every time formatting call; derived in updateUi from the
     * entity offset and, during daylight time, from the zone.
     */
    private int timeOffset = 0;
    private Address address = new Address();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private WeatherEntity weatherEntity;
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * Created on first use by cancelRadarRefresh.
     */
    private Handler handler;
    /**
     * Copied from the inherited activity field when this fragment object is built, and not looked
     * up again later.
     */
    private MainActivity mainActivity = activity;

    /**
     * Stores the address under the Address argument key, which onCreateView reads back, and the
     * flag under Load.
     */
    public static WeatherHomeFragment newInstance(Address addr, boolean saveToDb) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", saveToDb);
        args.putSerializable("Address", addr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getContext() != null && DeviceUtils.getScreenWidth(getContext()) > 1080) {
            hourItemWidth = 50;
        } else {
            hourItemWidth = 65;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // A null host or one that is not a MainActivity throws here, and the exception is ignored,
        // leaving rated false.
        try {
            rated = ((MainActivity) Objects.requireNonNull(getActivity())).offlineMode;
        } catch (Exception ignored) {
        }

        // Runs before the address argument is read, so the radar check that initViews triggers
        // sees the initial empty Address and no weather data yet.
        initViews();

        // More than three saved addresses hide the home native ad slot; a null list or three or
        // fewer addresses show it.
        if (Preference.getAddressList(getActivity()) != null && Preference.getAddressList(getActivity()).size() > 3) {
            nativeHomeAdLayout.setVisibility(View.GONE);
        } else {
            nativeHomeAdLayout.setVisibility(View.VISIBLE);
        }
        assert getArguments() != null;
        // Only the address is read from the arguments; saveToDb is set later through
        // updateAddress.
        address = (Address) getArguments().getSerializable("Address");
        // This fragment is passed as the request callback, so weather replies land in onSuccess
        // and onFailure.
        weatherRequester = new WeatherRequest(this);
        pageLoading = false;
        return rootView;
    }

    /**
     * Shows a given address: pages flagged as ad views switch to the ads layout, while the others
     * draw cached weather from the database and refresh when it is stale or missing. It needs
     * initViews to have run, since it touches the layouts directly.
     */
    public void updateAddress(Address address, boolean saveToDb) {
        this.address = address;
        this.saveToDb = saveToDb;
        boolean isAddLocationPage = address.isAdView();

        assert mainActivity != null;
        if (Preference.getAddressList(getActivity()) != null && Preference.getAddressList(getActivity()).size() > 3) {
            nativeHomeAdLayout.setVisibility(View.GONE);
        } else {
            nativeHomeAdLayout.setVisibility(View.VISIBLE);
        }
        // A current-location address without a name gets the localized current-location label,
        // which then also becomes the toolbar title.
        if ((address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) && address.isCurrentAddress) {
            address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setToolbarTitle(address.getFormatted_address());
        if (isAddLocationPage) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
            mainActivity.setBackgroundByName("ADD_LOCATION_BACKGROUND");
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);

            if (address != null && address.getGeometry() != null) {
                // Cached weather is looked up by the id ApplicationModules derives from this
                // address.
                WeatherEntity data = ApplicationModules.getInstants().getWeatherData(getActivity(),
                        ApplicationModules.getAddressId(this.address));
                if (data != null) {
                    mainActivity.setBackgroundByName(data.getCurrently().getIcon());
                    long current = System.currentTimeMillis();
                    // Cached data older than 30 minutes is refreshed
                    if ((current - data.getUpdatedTime()) > 1000L * 60 * 30) {
                        // Example: data saved 40 minutes ago triggers refreshWeather, whose own
                        // 15-minute check then requests new data, while at 20 minutes nothing is
                        // fetched here. Either way the cached data is drawn on the next line, so
                        // the page fills before any reply.
                        refreshWeather();
                    }
                    updateUi(data);
                } else {
                    // Nothing is cached for this address yet, so only a fetch can fill the page.
                    refreshWeather();
                }
            }
        }
    }

    /**
     * Ad pages get the native ad and the top banner in their two slots and scroll back to the top;
     * weather pages put the top banner into the bottom slot.
     */
    public void updateAdLayout() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdHelper.attachBannerAd(nativeHomeAdLayout, WeatherRegistry.nativeAd);
            AdHelper.attachBannerAd(adsTwoLayout, WeatherRegistry.topBannerAd);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachBannerAd(bottomAdView, WeatherRegistry.topBannerAd);
        }
    }

    /**
     * Before initViews has found the button the call does nothing at all, and the flag is not
     * stored either.
     */
    public void setRated(boolean rated) {
        if (null != rateButton) {
            this.rated = rated;
            if (rated) {
                rateButton.setVisibility(View.GONE);
            } else {
                rateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses among three outcomes: database data younger than 15 minutes is reused; otherwise a
     * network fetch starts if connected; if offline, the default background and a no-network toast
     * are shown. It returns without action when detached or when the address lacks coordinates,
     * and any exception is swallowed.
     */
    private void refreshWeather() {
        if (getActivity() == null)
            return;

        if (address == null || address.getGeometry() == null
                || address.getGeometry().getLocation() == null) {
            return;
        }
        double lng = address.getGeometry().getLocation().getLng();
        double lat = address.getGeometry().getLocation().getLat();
        DebugLog.logd("\n" + "latitude, longitude: " + lat + "," + lng);
        try {
            WeatherEntity weatherData = ApplicationModules.getInstants()
                    .getWeatherData(getActivity(), ApplicationModules.getAddressId(address));
            if (weatherData != null
                    && System.currentTimeMillis() - weatherData.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.logd("\nUse data in DB - Data updated: "
                        + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // Fresh cached data is drawn only when nothing is on screen yet, so a
                // pull-to-refresh within 15 minutes of the last fetch just stops the spinner.
                if (weatherEntity == null) {
                    updateUi(weatherData);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationViewsClickable(true);
            } else if (WeatherUtils.isNetworkConnected(getActivity())) {
                // The loading dialog shown here is hidden again by onSuccess or onFailure.
                WeatherUtils.showLoading(getActivity(),
                        getActivity().getString(R.string.alert_loading_data));
                // Latitude and longitude are passed in that order; the reply arrives in onSuccess
                // or onFailure.
                weatherRequester.fetchWeather(lat, lng, 0L);
            } else {
                mainActivity.setBackgroundByName("DEFAULT_BACKGROUND");
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.network_not_found));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The spinner started here is stopped inside refreshWeather on the cache and offline paths,
     * and by the reply callbacks on the network path.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        refreshWeather();
        mainActivity.setLocationViewsClickable(true);
    }

    /**
     * Binds every view from rootView, sets starting visibilities and listeners, then resets scroll
     * positions and the radar. Requires rootView to be inflated; the rated flag read in
     * onCreateView is applied last.
     */
    public void initViews() {
        radarContainer = rootView.findViewById(R.id.fl_container_radar);

        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(v -> onLocationClick(v));

        nativeHomeAdLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = rootView.findViewById(R.id.ll_native_adview);
        bottomAdView = rootView.findViewById(R.id.ll_AdView_Botton);
        bottomNativeAdView = rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        weatherLayout.setVisibility(View.VISIBLE);

        radarWebView = rootView.findViewById(R.id.web_radar_address);
        fakeRadarMap = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);

        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);

        currentlyDetailLayout = rootView.findViewById(R.id.ll_detail_currently);
        weatherDetailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        weatherLayout.setVisibility(View.VISIBLE);
        // The currently detail row starts hidden and the weather detail row shown; updateUi
        // re-evaluates both after drawing.
        currentlyDetailLayout.setVisibility(View.GONE);
        weatherDetailLayout.setVisibility(View.VISIBLE);
        currentlyDetailText = rootView.findViewById(R.id.tv_detail_currently);
        weatherDetailText = rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;

        hourTypeText = rootView.findViewById(R.id.tvHourType);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);
        windText = rootView.findViewById(R.id.tvWind);

        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);

        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);

        humidityText = rootView.findViewById(R.id.tvHumidity);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = rootView.findViewById(R.id.tv_uv_index);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        moonPhasesText = rootView.findViewById(R.id.tv_moon_phases);
        ivMoonPhases = rootView.findViewById(R.id.iv_moon_phases);

        dailyRecycler = rootView.findViewById(R.id.rvDay);
        hourlyRecycler = rootView.findViewById(R.id.rvHour);

        TextView moreHourText = rootView.findViewById(R.id.llMoreHour);
        TextView moreDayText = rootView.findViewById(R.id.llMoreDay);

        // The native and bottom ad containers and the radar spinner all start hidden.
        nativeAdView.setVisibility(View.GONE);
        bottomNativeAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarWebView.setBackgroundColor(Color.TRANSPARENT);

        // The radar block is hidden on devices older than Lollipop and in the full version;
        // updateRadarState returns early under the same checks.
        if ("com.example.weather.forecast.channel.dailyforecast.liveradarmaps"
                .startsWith("com.weather.forecast.hourlyweather")
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || WeatherUtils.isFullVersion()) {
            radarContainer.setVisibility(View.GONE);
        }
        moreHourText.setOnClickListener(this);
        moreDayText.setOnClickListener(this);

        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);

        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        currentlyDetailText.setOnClickListener(this);
        weatherDetailText.setOnClickListener(this);
        // Scrolls both pages to the top after layout and gives the radar its first chance to load.
        resetScrollAndLoad();
        // Pull-to-refresh is enabled only while the weather page sits at scroll position 0, so
        // dragging down inside scrolled content scrolls rather than refreshes.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> toggleSwipeRefresh());

        shareButton.setOnClickListener(v -> onShareClick(v));
        rateButton.setOnClickListener(v -> onRateClick(v));
        setRated(rated);
    }

    private void onLocationClick(View v) {
        mainActivity.openMyLocation();
    }

    /**
     * Applies the top-of-page rule for the listener registered in initViews.
     */
    private void toggleSwipeRefresh() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    private void onShareClick(View v) {
        AppLinks.shareApp(getContext());
    }

    private void onRateClick(View v) {
        WeatherUtils.rateApp(getActivity());
    }

    /**
     * Sets the hourly chart's side margins to 16 dp in 12-hour mode and 7 dp in 24-hour mode,
     * converted to pixels; the chart's layout params must be LinearLayout params or the cast
     * throws.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams chartLayoutParams = (LinearLayout.LayoutParams) hourlyChart
                .getLayoutParams();
        if (isTwelveHour()) {
            chartLayoutParams.leftMargin = UtilsLib.convertDPtoPixel(getActivity(), 16);
            chartLayoutParams.rightMargin = UtilsLib.convertDPtoPixel(getActivity(), 16);
        } else {
            chartLayoutParams.leftMargin = UtilsLib.convertDPtoPixel(getActivity(), 7);
            chartLayoutParams.rightMargin = UtilsLib.convertDPtoPixel(getActivity(), 7);
        }
        hourlyChart.setLayoutParams(chartLayoutParams);
    }

    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setLoading(false);
            WeatherEntity weather = WeatherUtils.parseWeather(response);

            if (weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // This receive time is what the 15- and 30-minute freshness checks in
                // refreshWeather and updateAddress compare against.
                weather.setUpdatedTime(System.currentTimeMillis());
                updateUi(weather);
                if (address != null) {
                    ApplicationModules.getInstants().saveWeatherData(context,
                            ApplicationModules.getAddressId(address), weather);
                    if (WeatherUtils.isWidgetEnabled(context)) {
                        // The widget schedule is refreshed for the current-location page. For a
                        // saved address it is refreshed only when the current-location option is
                        // on and the address matches the first stored address by formatted name.
                        if (address.isCurrentAddress) {
                            NotificationScheduler.scheduleWeather(context);
                        } else {
                            List<Address> addresses = ApplicationModules.getAddressList(context);
                            if (WeatherUtils.isUseCurrentLocation(context)
                                    && !WeatherUtils.isEmpty(addresses)
                                    && address.getFormatted_address()
                                            .equals(addresses.get(0).getFormatted_address())) {
                                NotificationScheduler.scheduleWeather(context);
                            }
                        }
                    }
                }
                WeatherUtils.refreshNotifications(getActivity());
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationViewsClickable(true);
            // Starts the radar only when it is neither loaded nor loading, so a later reply does
            // not reload a page that is already shown.
            if (!pageLoaded && !pageLoading) {
                updateRadarState();
            }
        }
        // The base class sees the reply after this class has handled it.
        super.onSuccess(type, response, tag);
    }

    /**
     * Does nothing before initViews has set weatherScroll. The scrolls are posted so they run
     * after the pending layout, while the radar check runs immediately.
     */
    public void resetScrollAndLoad() {
        if (weatherScroll != null) {
            weatherScroll.post(() -> scrollWeatherToTop());
            adsScroll.post(() -> scrollAdsToTop());
            updateRadarState();
        }
    }

    private void scrollWeatherToTop() {
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
    }

    private void scrollAdsToTop() {
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
    }

    @SuppressLint("DefaultLocale")
    private void updateUi(WeatherEntity weather) {
        if (weather == null)
            return;
        DebugLog.logd("updateUI");
        weatherEntity = weather;
        try {
            // The entity offset is in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. An
            // unparseable offset keeps the previous value.
            timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException ignored) {
        }

        if (saveToDb) {
            PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getActivity());
        }

        // While daylight saving is in effect, the offset is replaced by the zone's raw offset plus
        // its DST saving. The zone is the device's for the current location and the entity's zone
        // id otherwise; for example, a raw −18,000,000 plus 3,600,000 gives −14,400,000 ms.
        // Outside daylight time the parsed offset stays.
        if (address.isCurrentAddress) {
            int offset = java.util.TimeZone.getDefault().getRawOffset();
            if (java.util.TimeZone.getDefault()
                    .inDaylightTime(java.util.Calendar.getInstance().getTime())) {
                offset += java.util.TimeZone.getDefault().getDSTSavings();
                if (timeOffset != offset) {
                    timeOffset = offset;
                }
            }
        } else {
            // An unknown zone id resolves to GMT, which has no daylight time, so the parsed offset
            // is kept.
            TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
            int offset = timeZone.getRawOffset();
            if (timeZone.inDaylightTime(java.util.Calendar.getInstance().getTime())) {
                offset += timeZone.getDSTSavings();
                if (timeOffset != offset) {
                    timeOffset = offset;
                }
            }
        }

        currently = weather.getCurrently();
        timeZoneId = weather.getTimezone();

        int iconRes = WeatherUtils.getWeatherIconRes(currently.getIcon());

        // A summary containing "Humid" swaps the icon for the humidity drawable; the same icon is
        // later set on precipTypeIcon too.
        if (currently.getSummary().contains("Humid")) {
            iconRes = R.drawable.humidity;
        }

        dateText.setText(TimeFormatter.format(getActivity(), timeOffset));
        // This observation-time clock is overwritten by updateDetailVisibility below, which
        // formats the time from the offset alone.
        hourText.setText(TimeFormatter.format(getActivity(), (long) currently.getTime() * 1000,
                timeOffset, "HH:mm"));
        summaryText.setText(
                WeatherUtils.translateSummary(currently.getSummary(), getActivity()));
        hourlyData = weather.getHourly().getData();
        dailyData = weather.getDaily().getData();
        // today is the first daily entry, and an empty daily list throws here.
        today = dailyData.get(0);
        if (!isTwelveHour()) {
            sunriseText.setText(TimeFormatter.format(getActivity(),
                    (long) weather.getDaily().getData().get(0).getSunriseTime() * 1000, timeOffset,
                    "HH:mm"));
            sunsetText.setText(TimeFormatter.format(getActivity(),
                    (long) weather.getDaily().getData().get(0).getSunsetTime() * 1000, timeOffset,
                    "HH:mm"));
        } else {
            // In 12-hour mode every period is removed from the result, so a marker formatted as
            // p.m. reads pm.
            sunriseText.setText(TimeFormatter.format(getActivity(),
                    (long) weather.getDaily().getData().get(0).getSunriseTime() * 1000, timeOffset,
                    "hh:mm a").replaceAll("\\.", ""));
            sunsetText.setText(TimeFormatter.format(getActivity(),
                    (long) weather.getDaily().getData().get(0).getSunsetTime() * 1000, timeOffset,
                    "hh:mm a").replaceAll("\\.", ""));
        }
        updateDetailVisibility();
        if (isFahrenheit()) {
            temperatureText.setText(String.format("%d", Math.round(currently.getTemperature())));
            minTemperatureText
                    .setText(String.format("%d", Math.round(today.getTemperatureMin())));
            maxTemperatureText
                    .setText(String.format("%d", Math.round(today.getTemperatureMax())));
            temperatureUnitText.setText("F");
        } else {
            // Celsius readings from 1 to 9 get a leading zero, so 7 shows as 07, while 0,
            // negatives and values of 10 and above print plainly. The single & evaluates both
            // comparisons, which has no side effect here.
            if (Math.round(WeatherUtils
                    .toCelsius(currently.getTemperature())) < 10 & Math
                    .round(WeatherUtils
                            .toCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText(String.format("0%d", Math.round(WeatherUtils
                        .toCelsius(currently.getTemperature()))));
            } else {
                temperatureText.setText(
                        String.format("%d", Math.round(WeatherUtils.toCelsius(
                                currently.getTemperature()))));
            }
            minTemperatureText.setText(String.format("%d",
                    Math.round(WeatherUtils.toCelsius(today.getTemperatureMin()))));
            maxTemperatureText.setText(String.format("%d",
                    Math.round(WeatherUtils.toCelsius(today.getTemperatureMax()))));
            temperatureUnitText.setText("C");
        }

        weatherIcon.setImageResource(iconRes);
        // Fractions become rounded percentages, so a cloud cover of 0.42 shows as 42%.
        cloudCoverText.setText(
                String.format("%d%%", Math.round(currently.getCloudCover() * 100.0)));
        humidityText.setText(String.format("%d%%", Math.round(currently.getHumidity() * 100.0)));
        moonPhasesText.setText(WeatherUtils
                .getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()),
                        getActivity()));
        ivMoonPhases.setImageResource(WeatherUtils
                .getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
        // The cast truncates, so a UV index of 5.7 shows as 5, beside the label computed for the
        // unrounded value.
        int uvIndex = (int) currently.getUvIndex();
        String uvIndexName = WeatherUtils
                .getUvLabel(getActivity(), currently.getUvIndex());
        uvIndexText.setText(uvIndex + " " + "(" + uvIndexName + ")");
        // Builds "(type) NN%": a probability string of "0.5" gives 50, and both a null probability
        // and an unparseable one end in 0%.
        StringBuilder rainInforText = new StringBuilder();
        rainInforText.append("(")
                .append(WeatherUtils.getPrecipTypeLabel(getActivity(),
                        currently.getPrecipType()))
                .append(")");
        try {
            rainInforText.append(" ")
                    .append((int) (Float.parseFloat(
                            currently.getPrecipProbability() == null ? "0"
                                    : currently.getPrecipProbability()) * 100f));
        } catch (NumberFormatException nfe) {
            rainInforText.append(" ").append("0");
        }
        rainInforText.append("%");
        chanceOfRainText.setText(rainInforText.toString().trim());

        // This text is overwritten by updateWindSpeed a few steps below.
        rainProbabilityText.setText(rainInforText.toString().trim());
        // Prints at least one integer digit and up to six decimals, so 0.0125 shows as 0.0125 and
        // 2.0 as 2.
        DecimalFormat df = new DecimalFormat("#0.######");

        if (isFahrenheit()) {
            dewPointText.setText(String.format("%d", Math.round(currently.getDewPoint())));
            feelsLikeText
                    .setText(String.format("%d", Math.round(currently.getApparentTemperature())));
        } else {
            dewPointText.setText(String.format("%d",
                    Math.round(WeatherUtils.toCelsius(currently.getDewPoint()))));
            feelsLikeText.setText(String.format("%d",
                    Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature()))));
        }

        updateWindSpeed();

        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getActivity()));

        // Millimetres are the default when no precipitation unit is stored; that branch converts
        // the intensity through WeatherUtils.toMillimeters, and the other prints it unchanged with
        // the inch label.
        if (SharedPreference.getString(getActivity(), "PRECIPITATION_UNIT",
                Precipitation.mm.toString())
                .equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(df
                    .format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " "
                    + getActivity().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(
                    String.format("%s %s", String.valueOf(df.format(currently.getPrecipIntensity())),
                            getActivity().getString(R.string.unit_in)));
        }

        pressureText.setText(WeatherUtils.getPressureText(getActivity(), currently.getPressure()));
        // Rebuilding the adapters also rebuilds the hourly chart and the daily bars from
        // weatherEntity, which was assigned at the top of this method.
        setupHourlyAdapter();
        setupDailyAdapter();
        precipTypeIcon.setImageResource(iconRes);
        mainActivity.setBackgroundByName(currently.getIcon());

        // Adds a scroll listener with the same top-of-page rule as the one registered in
        // initViews.
        weatherScroll.getViewTreeObserver()
                .addOnScrollChangedListener(() -> toggleSwipeRefreshOnScroll());
        updateRadarState();
        // Posted so that the check runs after the texts set above have been applied.
        summaryText.post(() -> updateDetailVisibilityNow());
        hideWeatherDetail();
    }

    private void toggleSwipeRefreshOnScroll() {
        if (weatherScroll.getScrollY() == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Shows the currently detail row when WeatherUtils.isEmpty holds for the summary, wind or
     * rain-probability text, and hides it otherwise.
     */
    private void updateDetailVisibilityNow() {
        if (WeatherUtils.isEmpty(summaryText) || WeatherUtils.isEmpty(windText) || WeatherUtils
                .isEmpty(rainProbabilityText)) {
            currentlyDetailLayout.setVisibility(View.VISIBLE);
        } else {
            currentlyDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the weather detail row, then on a later turn of the current looper shows it again if
     * WeatherUtils.isEmpty holds for any of the eleven detail texts; it stays hidden when all of
     * them are filled.
     */
    private void hideWeatherDetail() {
        weatherDetailLayout.setVisibility(View.GONE);
        new Handler().post(() -> showWeatherDetailIfNeeded());
    }

    private void showWeatherDetailIfNeeded() {
        if (WeatherUtils.isEmpty(humidityText) || WeatherUtils.isEmpty(chanceOfRainText)
                || WeatherUtils.isEmpty(moonPhasesText) || WeatherUtils.isEmpty(precipitationText)
                || WeatherUtils.isEmpty(feelsLikeText) || WeatherUtils.isEmpty(sunriseText)
                || WeatherUtils.isEmpty(dewPointText) || WeatherUtils.isEmpty(cloudCoverText)
                || WeatherUtils.isEmpty(uvIndexText) || WeatherUtils.isEmpty(pressureText)
                || WeatherUtils.isEmpty(sunsetText)) {
            weatherDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the wind speed label into rainProbabilityText, replacing the rain text that updateUi
     * set there; with no current conditions it does nothing.
     */
    private void updateWindSpeed() {
        if (currently == null) {
            return;
        }

        rainProbabilityText.setText(
                WeatherUtils.getWindSpeedText(getActivity(), currently.getWindSpeed()));
    }

    /**
     * Moves the radar along its three states. When idle, it schedules loadRadarWebPage two seconds
     * later if online with weather data, otherwise it only hides the spinner. A loaded page is
     * shown and resumed, and one still loading stays hidden. The full version, ad pages and
     * pre-Lollipop devices skip the radar entirely.
     */
    public void updateRadarState() {
        if (WeatherUtils.isFullVersion())
            return;

        if ("com.example.weather.forecast.channel.dailyforecast.liveradarmaps"
                .startsWith("com.weather.forecast.hourlyweather")
                || address.isAdView() || WeatherUtils.isFullVersion()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (!pageLoaded && !pageLoading) {
            if (UtilsLib.isNetworkConnect(getActivity()) && weatherEntity != null) {
                // The load runs two seconds later and checks paused only then, so a view destroyed
                // in between is not loaded.
                new Handler().postDelayed(() -> loadRadarWebPage(), 2000);
            } else {
                radarProgress.setVisibility(View.GONE);
            }
        } else {
            if (pageLoaded) {
                radarWebView.setVisibility(View.VISIBLE);
                radarWebView.onResume();
            } else {
                radarWebView.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadRadarWebPage() {
        try {
            if (paused)
                return;

            double lat = Double.parseDouble(weatherEntity.getLatitude());
            double lng = Double.parseDouble(weatherEntity.getLongitude());

            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.getSettings().setAppCacheEnabled(true);

            radarWebView
                    .loadUrl("https://embed.windy.com/embed2.html?lat=" + lat + "&lng=" + lng);

            // A JavaScript timeout is handled like a load error and returns the radar to idle.
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsTimeout() {
                    onRadarLoadError();
                    return super.onJsTimeout();
                }
            });
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.VISIBLE);
                    }
                    // From here until onPageFinished or an error, updateRadarState keeps the view
                    // hidden and schedules no new load.
                    pageLoading = true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    pageLoaded = true;
                    pageLoading = false;
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                    if (radarWebView != null) {
                        radarWebView.setVisibility(View.VISIBLE);
                    }

                    // If the network is gone by the time the page finishes, the view is hidden but
                    // pageLoaded stays true.
                    if (!UtilsLib.isNetworkConnect(getActivity()) && radarWebView != null) {
                        radarWebView.setVisibility(View.GONE);
                    }
                    // The default overlay layer is applied 2.5 seconds after the page finishes,
                    // and applied again one second after that.
                    new Handler().postDelayed(() -> applyOverlay(), 2500);
                }

                private void applyOverlay() {
                    WeatherOverlay.changeLayer(context, radarWebView,
                            WeatherOverlay.defaultLayer);
                    new Handler().postDelayed(() -> reapplyOverlay(), 1000);
                }

                private void reapplyOverlay() {
                    WeatherOverlay.changeLayer(context, radarWebView,
                            WeatherOverlay.defaultLayer);
                }

                // Errors and HTTP errors reset both flags through onRadarLoadError, so the next
                // updateRadarState call, from onResume or a weather reply, can try again. These
                // callbacks are reported per resource request, so a failing sub-resource also
                // hides the radar.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    onRadarLoadError();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    onRadarLoadError();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // Resumes the web view after the clients are attached; a failure here is ignored.
            radarWebView.onResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the web view and spinner and returns the radar to its idle state, so a later
     * updateRadarState can load it again.
     */
    private void onRadarLoadError() {
        try {
            DebugLog.loge("");
            radarWebView.setVisibility(View.GONE);
            radarProgress.setVisibility(View.GONE);
            pageLoading = false;
            pageLoaded = false;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Stops and destroys the radar web view and returns both flags to idle; ad pages are skipped,
     * and exceptions are printed.
     */
    private void stopRadar() {
        try {
            if (address.isAdView()) {
                return;
            }
            DebugLog.loge("\naddress: " + address.getFormatted_address());
            pageLoaded = false;
            pageLoading = false;
            if (radarWebView != null) {
                radarWebView.stopLoading();
                radarWebView.destroy();
            }
            if (radarProgress != null) {
                radarProgress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending radarRunnable from this fragment's handler, creating the handler on
     * first use.
     */
    private void cancelRadarRefresh() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(radarRunnable);
    }

    /**
     * When run, shows the static fallback map and hides the spinner; if a load has started but not
     * finished, it also clears pageLoading and tears down the web view.
     */
    private Runnable radarRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                fakeRadarMap.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
                if (!pageLoaded && pageLoading) {
                    if (radarWebView != null) {
                        pageLoading = false;
                        clearWebView(radarWebView);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Tears down the radar web view on detach unless the full version is active.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (!WeatherUtils.isFullVersion()) {
            clearWebView(radarWebView);
        }
    }

    /**
     * Stops and empties the web view and drops its history, child views and cache, disk files
     * included, then destroys it; a destroyed web view must not be used again. Null is ignored.
     */
    private void clearWebView(WebView wv) {
        if (wv != null) {
            wv.loadUrl("");
            wv.stopLoading();
            wv.setTag(null);
            wv.clearHistory();
            wv.removeAllViews();
            wv.clearCache(true);
            wv.destroy();
        }
    }

    /**
     * Builds one bar per day from the daily highs and lows in the chosen unit, then gives every
     * bar the same scale, where maxDegree is the highest daily high and minDegree the lowest daily
     * high. Example with highs and lows 30/20, 25/18, 28/22: maxDegree 30 and minDegree 25, so
     * each bar gets progressMax |30−25|+2 = 7, min 25 and max 30. Nothing happens without daily
     * data.
     */
    public void loadDailyBars() {
        if (weatherEntity != null && weatherEntity.getDaily() != null
                && !weatherEntity.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> chartItems = new ArrayList<>();
            int index = 0;
            int maxDegree = 0;
            int minDegree = 0;
            int deltaDegree = 0;
            int maxDelta = 0;

            for (DataDay day : weatherEntity.getDaily().getData()) {
                double maxTemp = day.getTemperatureMax();
                double minTemp = day.getTemperatureMin();
                if (!isFahrenheit()) {
                    maxTemp = WeatherUtils.toCelsius(maxTemp);
                    minTemp = WeatherUtils.toCelsius(minTemp);
                }

                double max = Math.round(maxTemp);
                double min = Math.round(minTemp);
                // The first day seeds both bounds with its rounded high.
                if (index == 0) {
                    maxDegree = (int) max;
                    minDegree = maxDegree;
                }
                // Spread between this day's rounded high and low, so 30 and 20 give 10.
                deltaDegree = (int) Math.abs(max - min);
                if (maxDelta < deltaDegree)
                    maxDelta = deltaDegree;

                if (maxDegree < max)
                    maxDegree = (int) max;

                if (minDegree > max)
                    minDegree = (int) max;

                chartItems.add(new BarChartItem(deltaDegree, (int) min, (int) max));
                index++;
            }
            // The shared scale reuses deltaDegree, and each bar's min and max are replaced by the
            // shared bounds.
            deltaDegree = Math.abs(maxDegree - minDegree) + 2;
            for (int i = 0; i < chartItems.size(); i++) {
                chartItems.get(i).progressMax = deltaDegree;
                chartItems.get(i).min = minDegree;
                chartItems.get(i).max = maxDegree;
            }
            showDailyBars(chartItems);
        }
    }

    /**
     * Shows the bars in a horizontal list; from Android N the list is kept at least 56 dp wide per
     * entry, counted from dailyData rather than from the given list.
     */
    public void showDailyBars(ArrayList<BarChartItem> myData) {
        DailyChartAdapter adapter = new DailyChartAdapter(getActivity(), myData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(
                    dailyData.size() * UtilsLib.convertDPtoPixel(getActivity(), 56));
        }
    }

    //Chart
    public void loadHourlyChart() {
        // Temperatures are collected on an I/O thread and drawn on the main thread; an empty
        // result draws nothing, and the observer drops errors.
        hourlyTempObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(hourlyTempObserver());
    }

    /**
     * Sets the y-axis two degrees above the hottest hour and five below the coldest, working from
     * a sorted copy so the caller's order is kept: [12, 18, 15] gives 7 to 20. An empty list
     * leaves the axis unchanged.
     */
    private void applyAxisRange(ArrayList<Integer> items, com.github.mikephil.charting.components.YAxis yAxis) {
        ArrayList<Integer> sortItems = new ArrayList<>(items);
        Collections.sort(sortItems);

        if (!sortItems.isEmpty()) {
            float maxRange = sortItems.get(sortItems.size() - 1) + 2;
            float minRange = sortItems.get(0) - 5;

            yAxis.setAxisMaximum(maxRange);
            yAxis.setAxisMinimum(minRange);
        }
    }

    /**
     * Draws the hourly temperature line with touch, zoom, legend, description and both axes turned
     * off, so only the line and its value labels show. An empty list or a missing chart view is
     * ignored.
     */
    public void showHourlyChart(ArrayList<Integer> items) {
        if (hourlyChart == null || items.isEmpty()) {
            return;
        }
        updateChartMargins();

        hourlyChart.getDescription().setEnabled(false);
        // no description text
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // set data
        setChartData(items);
        hourlyChart.getLegend().setEnabled(false);

        com.github.mikephil.charting.components.XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setAxisLineColor(0);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Each temperature becomes an entry at its index. An existing first data set is refilled in
     * place and the chart is told its data changed; otherwise a new styled data set is built. The
     * chart is redrawn in both cases.
     */
    public void setChartData(ArrayList<Integer> items) {
        com.github.mikephil.charting.components.YAxis leftAxis = hourlyChart.getAxisLeft();
        applyAxisRange(items, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);

        ArrayList<com.github.mikephil.charting.data.Entry> values = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            values.add(new com.github.mikephil.charting.data.Entry(i, items.get(i), null));
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#e6424d"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new ChartMarkerView(getActivity()));

            // Drawable fills are used from API 18 on, and older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set1.setFillDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }
            ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }
        hourlyChart.invalidate();
    }

    /**
     * The temperatures are read when the observable is subscribed to, not when this method is
     * called.
     */
    public Observable<ArrayList<Integer>> hourlyTempObservable() {
        return Observable.create(emitter -> emitHourlyTemps(emitter));
    }

    /**
     * Emits one list of rounded hourly temperatures, converted to Celsius unless Fahrenheit is
     * set, then completes; with no entity or no hours the list is empty. Nothing is emitted once
     * the subscriber has disposed, and an exception thrown here, such as from a missing hourly
     * block, goes to onError.
     */
    private void emitHourlyTemps(ObservableEmitter<? super ArrayList<Integer>> emitter) {
        ArrayList<Integer> hourlyTemps = new ArrayList<>();
        if (weatherEntity != null && !weatherEntity.getHourly().getData().isEmpty()) {
            for (DataHour hour : weatherEntity.getHourly().getData()) {
                int temp;
                temp = (int) Math.round(hour.getTemperature());

                if (!isFahrenheit()) {
                    temp = (int) Math.round(WeatherUtils.toCelsius(hour.getTemperature()));
                }
                hourlyTemps.add(temp);
            }
        }
        if (!emitter.isDisposed()) {
            emitter.onNext(hourlyTemps);
            emitter.onComplete();
        }
    }

    /**
     * Only onNext acts, and errors are dropped silently.
     */
    public io.reactivex.Observer<ArrayList<Integer>> hourlyTempObserver() {
        return new io.reactivex.Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(ArrayList<Integer> items) {
                showHourlyChart(items);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    //Hour, day forecast adapter
    public void setupHourlyAdapter() {
        // Creates a new hourly adapter from hourlyData with the current offset, unit and time
        // format, and reloads the hourly chart. From Android N the list is kept at least one item
        // width per entry wide: hourItemWidth dp in 12-hour mode and 50 dp otherwise, so 48 items
        // at 65 dp need 3120 dp. Exceptions are logged.
        try {
            hourlyAdapter = new HourlyAdapter(getActivity(), hourlyData, timeOffset, isFahrenheit(),
                    isTwelveHour(), this, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            loadHourlyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTwelveHour()) {
                    hourlyRecycler.setMinimumWidth(hourlyAdapter.getItemCount()
                            * UtilsLib.convertDPtoPixel(getActivity(), hourItemWidth));
                } else {
                    hourlyRecycler.setMinimumWidth(hourlyAdapter.getItemCount()
                            * UtilsLib.convertDPtoPixel(getActivity(), 50));
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Creates the daily adapter with the zone id and reloads the bars; from Android N the list is
     * kept at least 56 dp wide per day. Exceptions are logged.
     */
    public void setupDailyAdapter() {
        try {
            dailyAdapter = new DailyForecastAdapter(getActivity(), dailyData, timeZoneId, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            loadDailyBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyData.size()
                        * UtilsLib.convertDPtoPixel(getActivity(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            feelsLikeText.setText("" + Math.round(currently.getApparentTemperature()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTemperatureText.setText("" + Math.round(today.getTemperatureMin()));
            maxTemperatureText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureUnitText.setText("F");
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
        } else {
            dewPointText.setText(
                    "" + Math.round(WeatherUtils.toCelsius(currently.getDewPoint())));
            feelsLikeText.setText(
                    "" + Math.round(WeatherUtils.toCelsius(currently.getApparentTemperature())));
            minTemperatureText.setText(
                    "" + Math.round(WeatherUtils.toCelsius(today.getTemperatureMin())));
            maxTemperatureText.setText(
                    "" + Math.round(WeatherUtils.toCelsius(today.getTemperatureMax())));
            temperatureUnitText.setText("C");
            if (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10 & (Math.round(
                    WeatherUtils.toCelsius(currently.getTemperature())) > 0)) {
                temperatureText.setText(
                        "0" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText(
                        "" + Math.round(WeatherUtils.toCelsius(currently.getTemperature())));
            }
        }
        setupHourlyAdapter();
        setupDailyAdapter();
        // The metric switch is skipped unless the radar page has finished loading.
        if (radarWebView != null && pageLoaded) {
            WeatherOverlay.changeMetric(context, radarWebView,
                    WeatherOverlay.OverlayType.TEMPERATURE.toString());
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindSpeed();
        if (radarWebView != null && pageLoaded) {
            WeatherOverlay.changeMetric(context, radarWebView,
                    WeatherOverlay.OverlayType.WIND.toString());
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timeZoneId != null) {
            if (!isTwelveHour()) {
                sunriseText.setText(TimeFormatter.format(getActivity(),
                        (long) weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000,
                        timeOffset, "HH:mm"));
                sunsetText.setText(TimeFormatter.format(getActivity(),
                        (long) weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000,
                        timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(TimeFormatter.format(getActivity(),
                        (long) weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000,
                        timeOffset, "hh:mm a"));
                sunsetText.setText(TimeFormatter.format(getActivity(),
                        (long) weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000,
                        timeOffset, "hh:mm a"));
            }
            updateDetailVisibility();
            setupHourlyAdapter();
        }
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        dateText.setText(TimeFormatter.format(getActivity(), timeOffset));
    }

    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        DecimalFormat decimalFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getActivity(), "PRECIPITATION_UNIT",
                Precipitation.mm.toString())
                .equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(decimalFormat
                    .format(WeatherUtils.toMillimeters(currently.getPrecipIntensity())) + " "
                    + getActivity().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(
                    String.format("%s %s", String.valueOf(decimalFormat.format(currently.getPrecipIntensity())),
                            getActivity().getString(R.string.unit_in)));
        }
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        pressureText.setText(WeatherUtils.getPressureText(getActivity(), currently.getPressure()));
    }

    @Override
    public void onFailure(RequestType type, int code, String error) {
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + this.address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setLoading(false);
            mainActivity.setLocationViewsClickable(true);
            if (code != -101) {
                mainActivity.setBackgroundByName("DEFAULT_BACKGROUND");
            }
            swipeRefresh.setRefreshing(false);
            if (!error.isEmpty()) {
                showToast(error);
            }
        }
        super.onFailure(type, code, error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundByName("DEFAULT_BACKGROUND");
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_radar_address:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openRadar();
                }
                break;
            case R.id.llMoreDay:
                if (hourlyData.size() == 0)
                    break;
                mainActivity.dailyForecastFragment = new DailyForecastFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timeZoneId);
                bundle.putInt("KEY_OFFSET", timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.dailyForecastFragment.setArguments(bundle);
                // The drawer is read from a static field of NavigationDrawerFragment, so it must
                // exist before either list can open.
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyForecastFragment, true);
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() == 0)
                    break;
                mainActivity.weatherFragment = new HourlyListFragment();
                Bundle arg = new Bundle();
                arg.putSerializable("KEY_HOURLY", hourlyData);
                arg.putSerializable("KEY_DAY", dailyData);
                arg.putString("KEY_TIMEZONE", timeZoneId);
                arg.putInt("KEY_OFFSET", timeOffset);
                arg.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.weatherFragment.setArguments(arg);
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherFragment, true);
                break;
            case R.id.tv_detail_currently:
                if (detailDialog == null) {
                    detailDialog = new WeatherDialogs();
                }
                detailDialog.showCurrentlyDialog(getActivity(), currently, timeOffset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDialogs();
                }
                detailDialog.showWeatherDetailDialog(getActivity(), weatherEntity, currently,
                        timeOffset);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (radarWebView != null) {
            updateRadarState();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        paused = true;
        if (!WeatherUtils.isFullVersion()) {
            cancelRadarRefresh();
            stopRadar();
        }
    }

    @Override
    public void onViewToggle(View view, boolean show) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.dailyForecastFragment = new DailyForecastFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timeZoneId);
                bundle.putInt("KEY_OFFSET", timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.dailyForecastFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyForecastFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.weatherFragment = new HourlyListFragment();
                Bundle arg = new Bundle();
                arg.putSerializable("KEY_HOURLY", hourlyData);
                arg.putSerializable("KEY_DAY", dailyData);
                arg.putString("KEY_TIMEZONE", timeZoneId);
                arg.putInt("KEY_OFFSET", timeOffset);
                arg.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                mainActivity.weatherFragment.setArguments(arg);
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.weatherFragment, true);
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean flag) {
        switch (view.getId()) {
            case R.id.tv_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String addressName = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // The chosen day's time becomes the new fragment's day time, and its full
                        // day data is passed along with it.
                        long dayTime = weatherEntity.getDaily().getData().get(position).getTime();
                        mainActivity.forecastFragment = HourlyForecastFragment
                                .newInstance(addressName, timeZoneId, lat, lng, dayTime);
                        mainActivity.forecastFragment
                                .setDayData(weatherEntity.getDaily().getData().get(position));
                        mainActivity.forecastFragment.setUseCurrentAddress(address.isCurrentAddress);
                        NavigationDrawerFragment.drawerLayout
                                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.forecastFragment, true);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }

                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateDetailVisibility() {
        try {
            if (!isTwelveHour()) {
                hourText.setText(TimeFormatter.format(getActivity(), timeOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(TimeFormatter.format(getActivity(), timeOffset, "hh:mm"));
                hourTypeText.setText(TimeFormatter.format(getActivity(), timeOffset, "a"));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

}
