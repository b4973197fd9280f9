/*
 * Shows a Windy map embedded in a WebView, centered on the address that AddressPresenter selects,
 * with a chosen weather overlay. onCreate reads the stored overlay type and the intent extras,
 * then attaches the presenter. Its onAddressSelected callback loads the embed page the first time
 * and afterwards only recenters the loaded map through JavaScript. A WebViewClient tracks page
 * loads with a progress panel and a 90-second timeout on a shared Handler. After the first
 * finished load it schedules two delayed recenterings, while the drop menu and the unit-change
 * callbacks change or refresh the overlay.
 */
package com.drasalia.weather.radar.widget.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;
import com.drasalia.weather.radar.widget.activities.MyLocationActivity;
import com.drasalia.weather.radar.widget.activities.radar.menu.RadarDropMenuView;
import com.drasalia.weather.radar.widget.base.BaseActivity;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.fragments.NavigationMenuRadar;
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.helpers.DateFormats;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.layers.WeatherOverlay;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.radar.RadarType;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Screen that shows a weather overlay map in a WebView for one address at a time. The presenter
 * chooses the address. The screen always leaves through finishWithAddress, which returns the
 * address text to the caller.
 */
public class RadarActivity extends BaseActivity implements RadarView {
    @BindView(R.id.tv_address_radar)
    TextView   tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView   tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView  ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView  ivCloseRadar;
    @BindView(R.id.web_view_radar)
    WebView    webViewRadar;
    @BindView(R.id.tv_progress)
    TextView   tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout   rlProgress;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout      frDropMenuRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout     llAdsRadar;
    @BindView(R.id.drawer_layout_radar)
    DrawerLayout     drawerLayoutRadar;
    @BindView(R.id.iv_previous_radar)
    ImageView  ivPreviousRadar;
    @BindView(R.id.iv_next_radar)
    ImageView  ivNextRadar;
    /**
     * Tracks whether the overlay-type menu is showing; toggleDropMenu flips it and
     * onRadarTypeSelected resets it to false so the next tap opens the menu again.
     */
    private boolean dropMenuOpen       = false;
    /**
     * False until the first page load finishes; onAddressSelected uses it to choose between
     * loading the whole embed page and recentering the page already loaded.
     */
    private boolean webViewInitialized = false;
    /**
     * Comes from the HIDE_RATE extra and is only handed to the navigation menu when that menu is
     * created.
     */
    private boolean hideRate           = false;
    /**
     * Set once a returned result reports an edited address list and never cleared, so every later
     * finishWithAddress adds the change flag.
     */
    private boolean addressListChanged = false;
    private AddressPresenter presenter;
    private Context          context;
    /**
     * Starts as the ADDRESS_ID extra, or null when that is absent, and is replaced by formatted
     * address text on each selection or by the first address on HOME.
     */
    private String  addressId;
    /**
     * The default here is overwritten in onCreate by the stored preference before any map is
     * loaded.
     */
    private String  radarType          = WeatherOverlay.defaultLayer;
    /**
     * Zero until an address is selected, so a reload before that centers the map on 0,0.
     */
    private double  latitude           = 0.0;
    private double  longitude          = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Views are bound before the presenter is attached, so any RadarView callback from the
        // presenter finds its fields set.
        ButterKnife.bind(this);
        context = this;
        // Read before the presenter restores a selection, because the first map load builds its
        // URL from radarType.
        radarType = PreferenceHelper.getRadarType(context);
        // Extras are read before the presenter, which is created with addressId, and before the
        // navigation menu, which takes hideRate.
        readIntentExtras();
        presenter = new AddressPresenter(context, addressId);
        presenter.attachView(this);
        presenter.restoreSelection();
        loadAds();
        tvTypeRadar.setText(WeatherOverlay.getLayerTitle(context, radarType));

        NavigationMenuRadar navigationMenu = NavigationMenuRadar.newInstance(hideRate);
        WeatherUtils.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", navigationMenu, R.id.fr_navigation_menu_radar);
        // This activity is the listener, so menu choices arrive in onNavigationTarget.
        navigationMenu.setOnNavigationTargetListener(this);

    }


    /**
     * Leaves addressId and hideRate unchanged when there are no extras or a key is missing.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ADDRESS_ID")) {
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            }
            if (extras.containsKey("HIDE_RATE")) {
                hideRate = extras.getBoolean("HIDE_RATE");
            }
        }
    }

    @OnClick(R.id.btn_menu_radar)
    void onMenuClicked() {
        drawerLayoutRadar.openDrawer(GravityCompat.START);
    }

    @OnClick(R.id.tv_address_radar)
    void onOpenMyLocation() {
        // Request code 110 is the one onActivityResult handles.
        startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
    }

    @OnClick(R.id.iv_next_radar)
    void onNextAddress() {
        // Without a connection, switching address only shows a toast and the presenter is not
        // asked; the previous arrow works the same way.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.nextAddress();
    }

    @OnClick(R.id.iv_previous_radar)
    void onPreviousAddress() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.previousAddress();
    }

    @OnClick(R.id.fab_weather_forecast)
    void onShowWeatherForecast() {
        // Leaving for the forecast also needs a connection; otherwise the screen stays open.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        finishWithAddress();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Recenters on the last stored position and reapplies the current overlay rather than
        // reloading the page.
        loadMapView(latitude, longitude);
        hideDropMenu();
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        // Stored so that later recentering in loadMapView applies this layer again.
        this.radarType = radarType.type;

        WeatherOverlay.changeLayer(context, webViewRadar, radarType.type);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Compares the stored preference, not the radarType field, and refreshes the metric only
        // when the stored type is temperature.
        if (PreferenceHelper.getRadarType(context).equals(WeatherOverlay.OverlayType.TEMPERATURE.toString())) {
            WeatherOverlay.changeMetric(context, webViewRadar, WeatherOverlay.OverlayType.TEMPERATURE.toString());
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        // Wind, clouds and waves all use the wind speed unit, so any of them gets its metric
        // refreshed, using the stored type.
        if (PreferenceHelper.getRadarType(context).equals(WeatherOverlay.OverlayType.WIND.toString()) || PreferenceHelper.getRadarType(context).equals(WeatherOverlay.OverlayType.CLOUDS.toString()) || PreferenceHelper.getRadarType(context).equals(WeatherOverlay.OverlayType.WAVES.toString())) {
            WeatherOverlay.changeMetric(context, webViewRadar, PreferenceHelper.getRadarType(context));
        }
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        if (PreferenceHelper.getRadarType(context).equals(WeatherOverlay.OverlayType.PRESSURE.toString())) {
            WeatherOverlay.changeMetric(context, webViewRadar, WeatherOverlay.OverlayType.PRESSURE.toString());
        }
    }

    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        if (PreferenceHelper.getRadarType(context).equals(WeatherOverlay.OverlayType.RAIN_SNOW.toString())) {
            WeatherOverlay.changeMetric(context, webViewRadar, WeatherOverlay.OverlayType.RAIN_SNOW.toString());
        }
    }


    @Override
    public void onAddressSelected(Address address) {
        // addressId holds the formatted address text; finishWithAddress returns it as ADDRESS_NAME.
        addressId = address.getFormatted_address();
        tvAddressRadar.setText(address.getFormatted_address());
        tvTypeRadar.setText(WeatherOverlay.getLayerTitle(context, PreferenceHelper.getRadarType(context)));
        latitude = address.getGeometry().getLocation().getLat();
        longitude = address.getGeometry().getLocation().getLng();
        // Before the first page has finished, the whole embed page is loaded with these
        // coordinates in its URL; afterwards the loaded map is only recentered.
        if (!webViewInitialized) {
            loadWindyMap();
        } else {
            loadMapView(latitude, longitude);
        }

    }

    /**
     * Stores the position so reload and the delayed retries reuse it, then runs a JavaScript URL
     * in the page: for lat 48.85 and lng 2.35 it is javascript:W.maps.setView([48.85,2.35]). The
     * current overlay is applied again after the move. Any exception is printed and ignored, so
     * the map may stay where it was.
     */
    public void loadMapView(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            String js = new StringBuilder()
                    .append("javascript:")
                    .append("W.maps.setView([" + latitude + "," + longitude + "])")
                    .toString();

            webViewRadar.loadUrl(js);
            WeatherOverlay.changeLayer(context, webViewRadar, radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setArrowsVisible(boolean visible) {
        if (visible) {
            ivNextRadar.setVisibility(View.VISIBLE);
            ivPreviousRadar.setVisibility(View.VISIBLE);
        } else {
            ivNextRadar.setVisibility(View.GONE);
            ivPreviousRadar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNavigationTarget(DateFormats.NavigationAction action) {
        // The drawer closes on every call, including a null action, which does nothing else.
        if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
            drawerLayoutRadar.closeDrawer(GravityCompat.START);
        }
        if (action == null) {
            return;
        }
        if (action == DateFormats.NavigationAction.HOME) {
            // HOME returns the presenter's first address instead of the one on screen.
            addressId = presenter.getFirstAddressText();
            finishWithAddress();
        } else if (action == DateFormats.NavigationAction.MANAGER_LOCATION) {
            startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
        } else if (action == DateFormats.NavigationAction.WEATHER_FORECAST) {
            // WEATHER_FORECAST returns the current address, like the forecast button but without
            // the network check.
            finishWithAddress();
        }
    }

    /**
     * Returns RESULT_OK with the address text under ADDRESS_NAME, which is null if nothing was
     * selected and no ADDRESS_ID extra came in. The list-changed extra is added only when
     * addressListChanged is set, and its value repeats its key.
     */
    public void finishWithAddress() {
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", addressId);
        if (addressListChanged) {
            intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    // Gives up on a page load that has not finished in time.
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            // Stops the load and hides the progress panel; the WebView keeps the INVISIBLE state
            // set in onPageStarted.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Created lazily by resetLoadTimeout or onPageFinished, so it is null until the first page
     * event; it runs the timeout and the delayed recentering on the thread that created it.
     */
    private Handler handler;

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWindyMap() {
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        String url = "https://embed.windy.com/embed2.html?lat=" + this.latitude + "&lng=" + this.longitude + "&overlay="+WeatherOverlay.toOverlayName(radarType);
        webViewRadar.loadUrl(url);
        // Color 0 is fully transparent, so the layout behind shows until the map draws.
        webViewRadar.setBackgroundColor(0);
        webViewRadar.getSettings().setGeolocationEnabled(true);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            // onResume restarts a paused WebView; a failure here is printed and ignored.
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {

            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // For progress 42 the text reads 42%; errors while setting the text are
                    // ignored.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception e) {

                }
            }

            @Override
            public boolean onJsTimeout() {
                // On a JavaScript timeout the map is hidden and a network toast is shown; the base
                // class result is returned unchanged.
                if (webViewRadar != null) {
                    webViewRadar.setVisibility(View.GONE);
                    UtilsLib.showToast(getActivityContext(), R.string.network_not_found);
                }
                return super.onJsTimeout();
            }
        });


        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start hides the map, shows the progress panel and restarts the
                // 90-second timeout, so only the latest load is timed.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                resetLoadTimeout();
                DebugLog.loge("\n"+url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DebugLog.loge("\n"+url);
                try {
                    // The handler can still be null here if no page start was seen, so it is
                    // created before the timeout is cancelled.
                    if (handler==null){
                        handler=new Handler();
                    }
                    handler.removeCallbacks(hideProgressTask);
                } catch (Exception e) {

                }
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
                // The first finished load only brings up the map; position and layer are applied afterwards.
                if (!webViewInitialized) {
                    webViewInitialized = true;
                    // The flag lets only the first finish queue this, so later finishes add no
                    // more recentering; with the second delay, recentering runs 2.5 s and 4.0 s
                    // after that first finish.
                    handler.postDelayed(() -> retryLoad(), 2500);
                }
            }

            // Does nothing if rlProgress is null. Unless the overlay is temperature, it refreshes
            // the temperature metric, then recenters on the stored position and schedules one more
            // recentering 1.5 seconds later.
            private void retryLoad() {
                if (rlProgress != null) {
                    if (!radarType.equalsIgnoreCase(WeatherOverlay.OverlayType.TEMPERATURE.toString())) {
                        WeatherOverlay.changeMetric(context, webViewRadar, WeatherOverlay.OverlayType.TEMPERATURE.toString());
                    }
                    loadMapView(latitude, longitude);
                    handler.postDelayed(() -> reloadMap(), 1500);
                }
            }

            private void reloadMap() {
                loadMapView(latitude, longitude);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling makes the WebView abort the request on any certificate error instead
                // of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load and HTTP errors are only logged; the progress panel and timeout are left to
                // the other callbacks.
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }



    private void toggleDropMenu() {
        // Closing works offline but opening needs a connection: an open menu closes, a closed menu
        // opens when online, and a closed menu offline keeps its state and shows a toast.
        if (dropMenuOpen || UtilsLib.isNetworkConnect(context)) {
            dropMenuOpen = !dropMenuOpen;
            if (dropMenuOpen) {
                showDropMenu();
            } else {
                hideDropMenu();
            }
        } else {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // A new RadarDropMenuView is built on each opening, with this activity, which is the
            // RadarTypeListener, passed in.
            RadarDropMenuView dropMenuView = new RadarDropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        // Removing all children keeps menu views from piling up, since showDropMenu adds a new one
        // each time.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void resetLoadTimeout() {
        if (handler==null){
            handler=new Handler();
        }
        // Removing before posting keeps at most one pending timeout; 90000 ms gives each load 90
        // seconds.
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 90000L);
    }

    public void loadAds() {
        // A banner is built only when FeatureFlags.ENABLE_TEST_MODE is set and the device is
        // online. It is kept in the static WeatherRegistry.radarBannerAd and attached to
        // llAdsRadar, hidden if loading fails and shown once it loads.
        if (FeatureFlags.ENABLE_TEST_MODE && UtilsLib.isNetworkConnect(context)) {
            WeatherRegistry.radarBannerAd = AdHelper.createBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherRegistry.radarBannerAd != null) {
                        WeatherRegistry.radarBannerAd.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherRegistry.radarBannerAd != null) {
                        WeatherRegistry.radarBannerAd.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdHelper.attachBannerAd(llAdsRadar, WeatherRegistry.radarBannerAd);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled; the superclass is called afterwards for every
        // result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 110:
                    // An edited list reselects the current address and sets the flag, so that
                    // finishWithAddress passes the change back.
                    if (intent.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        addressListChanged = true;
                        presenter.selectAddress(addressId);
                        WeatherUtils.notifyAddressListChanged(this);
                    }
                    // When both extras are present, this selection runs after the reselection
                    // above.
                    if (intent.hasExtra("KEY_FORMATTED_ADDRESS")) {
                        String formattedAddress = intent.getStringExtra("KEY_FORMATTED_ADDRESS");
                        presenter.selectAddress(formattedAddress);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then pops fragments, and only then leaves the screen.
        if (drawerLayoutRadar.isDrawerOpen(GravityCompat.START)) {
            drawerLayoutRadar.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // When nothing else handles back, it returns the result through finishWithAddress
            // instead of a plain finish.
            finishWithAddress();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The presenter is detached first so it stops calling back, then all pending handler
            // work, including the timeout and delayed recentering, is dropped before the WebView
            // is destroyed. Exceptions are ignored so super.onDestroy still runs.
            presenter.detachView();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            webViewRadar.stopLoading();
            webViewRadar.destroy();
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
