/*
 * Runs the weather home screen: a pager of saved addresses that always ends with an advertisement
 * entry, a navigation drawer, a splash phase tied to an open-app interstitial, an image or looping
 * video background, and detection of the current place through a location service or an IP lookup.
 * onCreate registers five broadcast receivers and the EventBus subscriber, builds the views, loads
 * the interstitial and starts the splash countdown. When the splash ends, finishSplash or the
 * interstitial's onAdClosed calls checkLocationPermissionAndSetup, which asks for permission,
 * shows the GPS dialog or starts LocationService. New locations come back through addressReceiver
 * or through onSuccess and onFailure of the IP request. Each of these refills the shared addresses
 * list, re-appends the ad entry with ensureAdViewAddress and either rebuilds the pager or notifies
 * its adapter. handleBackPress and toggleNavigation pop fragment screens and put the home views,
 * title and drawer lock back.
 */
package com.drasalia.weather.radar.widget;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drasalia.lib.LibraryInitializer;
import com.drasalia.lib.RateHelper;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.activities.BaseActivity;
import com.drasalia.weather.radar.widget.activities.MyLocationActivity;
import com.drasalia.weather.radar.widget.activities.radar.RadarActivity;
import com.drasalia.weather.radar.widget.adapter.WeatherPagerAdapter;
import com.drasalia.weather.radar.widget.custom.CustomViewPager;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.fragments.DailyForecastFragment;
import com.drasalia.weather.radar.widget.fragments.HourlyForecastFragment;
import com.drasalia.weather.radar.widget.fragments.HourlyListFragment;
import com.drasalia.weather.radar.widget.fragments.NavigationDrawerFragment;
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.helpers.AddressCache;
import com.drasalia.weather.radar.widget.helpers.AppLinks;
import com.drasalia.weather.radar.widget.helpers.AutoStartUtils;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.models.FamousCity;
import com.drasalia.weather.radar.widget.models.LiveBackgroundRes;
import com.drasalia.weather.radar.widget.models.LocationNetwork;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.models.location.Location;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.request.CurrentLocationRequest;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.service.LocationService;
import com.drasalia.weather.radar.widget.service.OngoingNotificationService;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;
import com.drasalia.weather.radar.widget.video.VideoBackgroundController;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.drasalia.weather.radar.widget.weather.customview.PageChangeHandler;
import com.drasalia.weather.radar.widget.weather.indicator.CirclePageIndicator;
import com.drasalia.weather.radar.widget.weather.presenters.DebouncedClickListener;
import com.drasalia.weather.radar.widget.weather.presenters.ResultListener;
import com.drasalia.weather.radar.widget.widget_guide.AppWidgetSettingActivity;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the drawer's item callback and as a ResultListener. Its onResult only redraws the lock
 * icon. The network callbacks onSuccess, onFailure and onErrorResponse extend those of
 * BaseActivity.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, ResultListener {
    /**
     * onCreate assigns this field to the running activity, and other classes reach the screen
     * through it.
     */
    public static MainActivity instance;

    /**
     * Backs the pager adapter and the page-change handler. Every reload refills it and then calls
     * ensureAdViewAddress, so after a reload the ad entry is the last element and the list has at
     * least one entry.
     */
    private ArrayList<Address> addresses = new ArrayList<>();

    /**
     * Static so other classes can reach it. It is looked up in initViews, and most callers here
     * check it for null first.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Cached copy of the KEY_LOCK_SCREEN preference, reread before each use.
     */
    private boolean lockScreenEnabled = false;
    /**
     * Loaded from KEY_FIRT_SETTINGS. It is cleared in memory and in storage the first time the
     * setup path shows the GPS dialog, so that path offers the dialog at most once.
     */
    private boolean firstSettings = false;
    /**
     * Set by a tap on the location icon. The next address update then jumps the pager to page 1.
     * Cancel and denial paths clear it.
     */
    private boolean awaitingLocation = false;

    /**
     * Reload attempts for the gift interstitial: up to three after failures, then reset to 0.
     */
    private int interstitialRetryCount = 0;
    /**
     * Each banner counter allows two retries with the retry_1 and retry_2 ids, then returns to 0.
     * A successful load also resets it.
     */
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int exitBannerRetryCount = 0;
    /**
     * Retry counter for the open-app interstitial in loadInterstitialAd, stepping 0, 1, 2 before
     * it gives up.
     */
    private int interstitialRetry = 0;

    /**
     * Counts back-stack pops in showInterstitialAd, which drive how often the ad appears.
     */
    private int interstitialShowCount = 0;
    /**
     * Set only by setOfflineMode; nothing in this class sets it back to false. It hides the rate
     * dialog on exit and is passed to the radar screen as HIDE_RATE.
     */
    public boolean offlineMode = false;
    /**
     * Set from the OPEN_APP_SETTINGS extra. It opens the drawer and suppresses the pro-version
     * prompt.
     */
    public boolean openAppSettingsRequested = false;

    /**
     * True between onStop and the next onResume. finishSplash will not show the interstitial while
     * it is true.
     */
    public volatile boolean stopped = false;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState to relaunch the screen.
     */
    public volatile boolean recreateRequested = false;
    /**
     * Cleared in onDestroy so that IP lookup failures arriving late are ignored.
     */
    public volatile boolean active = true;
    /**
     * Set when a back-stack pop shows the interstitial. After that, showExitInterstitialOrExit
     * goes straight to the exit dialog.
     */
    public volatile boolean interstitialShown = false;
    /**
     * Marks that the interstitial was shown to end the splash, so onAdClosed must run the deferred
     * setup.
     */
    private volatile boolean pendingInterstitialShow = false;
    /**
     * Marks that the interstitial was shown on exit, so onAdOpened must open the exit dialog.
     */
    private volatile boolean pendingBackAd = false;

    /**
     * Used only by exitCheckRunnable's 100 ms polling. That runnable sets it to null after it
     * finishes the activity.
     */
    private Handler handler = new Handler();
    /**
     * These three fragment references are refreshed by refreshAllFragments and dropped when
     * handleBackPress pops the back stack.
     */
    public HourlyListFragment weatherFragment;
    public DailyForecastFragment dailyForecastFragment;
    public HourlyForecastFragment forecastFragment;

    private Toolbar toolbar;
    private LinearLayout titleToolbarLayout, locationLayout;
    private RelativeLayout homeOptionLayout;

    private CustomViewPager pager;
    private ImageView homeBackground, locationIcon, giftIcon, lockIcon;
    private LinearLayout lockHomeLayout;
    private TextView titleText;
    private View splashView;
    private TextView lockHomeText;
    private RelativeLayout videoLayout;
    private WeatherPagerAdapter addressAdapter;
    private ProgressDialog progressDialog;
    private CirclePageIndicator pageIndicator;
    private PageChangeHandler pageChangeListener;
    private AlertDialog exitAppDialog;
    private boolean currentLocationEnabled;
    private ResultListener lockScreenListener;
    private ConnectivityManager connectivityManager;
    private MaterialDialog proVersionDialog;
    private String widgetLocationKey;
    private boolean hasWidgetExtra;
    private String currentTitle;
    /**
     * Last video chosen by setBackgroundByName. updateBackground and toggleNavigation restore it.
     */
    private int videoRes = 0;
    /**
     * Address key of the current live background. setBackgroundByName restarts the video only when
     * this changes.
     */
    private String currentBackgroundKey = null;
    private AlertDialog networkNotFoundDialog;
    /**
     * Performs the IP-based location lookup. Its isRequesting() check prevents overlapping
     * requests. onSuccess and onFailure handle the CURRENT_LOCATION_IP results.
     */
    private CurrentLocationRequest locationByIpHelper;
    /**
     * Open-app interstitial, also used for the exit ad and back-stack ads. It stays null when
     * loading is not allowed, and is set to null when retries run out, which lets the splash end
     * early.
     */
    private InterstitialAd interstitialAd;
    private VideoBackgroundController videoController;
    private CountDownTimer splashTimer;
    /**
     * Minimum time the splash image stays up. The countdown adds 5,000 ms to it when logging is
     * off.
     */
    private static int splashDurationMs = 2_000;

    /**
     * Bound in onCreate. Its visibility also tells handleBackPress that the splash is still
     * active.
     */
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;
    /**
     * In live-background mode it is passed to setBackgroundColor, otherwise to
     * setBackgroundResource. What it holds therefore depends on
     * WeatherUtils.isLiveBackgroundEnabled().
     */
    private int backgroundRes;

    /**
     * Returns the instance stored by onCreate and creates a plain object only when nothing has set
     * the field.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Passed to AutoStartUtils.showAutoStartDialog. Any button it is attached to hides the warning
     * icon and lets the drawer refresh its auto-start entry.
     */
    public MaterialDialog.SingleButtonCallback autoStartDialogListener
            = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.updateAutoStartManager();
            }
        }
    };
    private MaterialDialog newsDialog;

    /**
     * Must be set before the lock toggle, the turn-off dialog or the 1102 result runs, because
     * those paths call the listener directly.
     */
    public void setLockScreenListener(ResultListener lockScreenListener) {
        this.lockScreenListener = lockScreenListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means saved fragment state is not restored, so every fragment is rebuilt
        // from scratch.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        // Must run before updateAutoStartWarning and initViews, which touch the bound views.
        ButterKnife.bind(this);

        // Gives the rate helper the current UI language, taken from the locale of the resources.
        RateHelper.language = LocaleHelper.getLocale(getResources()).getLanguage();

        BaseApplication.mainActivityAlive = true;
        UtilsLib.preventCrashError(this);
        // Created before initViews because loadAddressesAndCheckLocation may already start an IP
        // lookup.
        locationByIpHelper = new CurrentLocationRequest(this);
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", MainActivity.this);
        // These five receivers are unregistered in onDestroy, and the two sets must stay matched.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter(
                "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsBROADCAST_LOCATION_SERVICE_ACTION"));
        registerReceiver(unlockReceiver, new IntentFilter(
                "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        MainActivity.instance = this;

        // Needed later by openWifiSettings to read the active network.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Must come before startSplashCountdown, which uses splashView assigned here.
        initViews();
        updateAutoStartWarning();
        // Because run() executes on the calling thread, interstitialAd is already assigned or
        // still null when the countdown starts. If it is null, the first tick ends the splash.
        new Thread(this::loadInterstitialOpenApp).run();
        startSplashCountdown();
        openWidgetSettingsIfRequested();
        loadFamousCities();
        // Ad library setup and the three banner loads wait 2,000 ms after creation.
        new Handler().postDelayed(this::initAdsAfterDelay, 2_000L);
        // Old hourly weather rows are purged 3,000 ms later, off the startup path.
        scheduleHourlyCleanup();

        // Paired with the unregister call in onDestroy. Events arrive in onMessageEvent.
        EventBus.getDefault().register(this);
        // Starting without a connection marks the screen offline straight away, which hides
        // rating.
        if (!UtilsLib.isNetworkConnect(MainActivity.this)) {
            setOfflineMode();
        }
    }

    private void loadInterstitialOpenApp() {
        loadInterstitialAd(MainActivity.this.getString(R.string.interstitial_open_app));
    }

    private void initAdsAfterDelay() {
        initLibrary();
        loadAds();
    }

    /**
     * Runs on the main thread. Event values other than these four are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.RECREATE_APP) {
            recreate();
        } else if (event == Event.OPEN_NAV_MENU) {
            toggleNavigation();
        } else if (event == Event.CHECK_AUTO_START_MANAGER) {
            updateAutoStartWarning();
        }
    }

    /**
     * Shows the auto-start warning only when at least one background feature is on and
     * AutoStartUtils says it is needed.
     */
    public void updateAutoStartWarning() {
        if (!WeatherUtils.isOngoingNotificationEnabled(getContext())
                && !WeatherUtils.isDailyNotificationEnabled(getContext())
                && !WeatherUtils.isWeatherAlertEnabled(getContext())
                && !WeatherUtils.isWeatherNewsEnabled(getContext())) {
            DebugLog.loge("RETURN when do not any background running function have enabled");
            // All four background features are off, so the warning is hidden and the drawer entry
            // refreshed.
            if (ivWarningAutoStartManager != null) {
                ivWarningAutoStartManager.setVisibility(View.GONE);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.updateAutoStartManager();
            }
            return;
        }
        // A warning that is already visible stays until the dialog listener or the all-off branch
        // above hides it.
        if (ivWarningAutoStartManager != null && ivWarningAutoStartManager.getVisibility() == View.VISIBLE) {
            return;
        }
        if (AutoStartUtils.shouldShowEnableAutoStart(getContext())) {
            DebugLog.loge("shouldShowEnableAutoStart");
            // Without an auto-start manager on the device, the drawer shows its entry in place of
            // the toolbar icon.
            if (AutoStartUtils.isAutoStartManagerAvailable(getContext())) {
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            } else {
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.showAutoStartManager();
                }
            }
        } else {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.updateAutoStartManager();
            }
        }
    }

    /**
     * Runs once the splash ends. Only the location step depends on the network check; the four
     * calls at the end run in every case.
     */
    private void checkLocationPermissionAndSetup() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // GPS off on the first run gives a single settings dialog. In every other case
                // tracking starts, even with GPS off.
                if (!isGpsProviderEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationTracking();
                }
            } else {
                // onRequestPermissionsResult handles the outcome.
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreenService();
        // Runs before scheduleProVersionCheck so that openAppSettingsRequested is already set when
        // that check reads it.
        checkOpenAppSettings();
        scheduleProVersionCheck();
        // Passing true means that after two cancels the news feature is switched off and no dialog
        // is shown.
        showTodayWeatherNewsDialog(true);
    }

    /**
     * Ends the splash one of two ways. When the activity is not stopped and
     * interstitialAd.isLoaded() is true, setup is deferred: pendingInterstitialShow is set and the
     * ad listener's onAdClosed() runs it. Otherwise setup runs here and the loading overlay is
     * hidden. While that overlay stays visible, handleBackPress ignores back presses.
     */
    private void finishSplash() {
        if (!stopped && interstitialAd != null && interstitialAd.isLoaded()) {
            pendingInterstitialShow = true;
            interstitialAd.show();
        } else {
            checkLocationPermissionAndSetup();
            mProgressLoading.setVisibility(View.GONE);
        }
        // The splash image goes in both branches. In the ad branch the loading overlay stays until
        // onAdClosed.
        splashView.setVisibility(View.GONE);
    }

    /**
     * Starts the splash: the image and the loading overlay are shown, then a timer ticks every 100
     * ms. With logging disabled the total is 2,000 + 5,000 = 7,000 ms; with logging enabled it is
     * just 2,000 ms. The wait ends early only when interstitialAd is null, or when
     * interstitialAd.isLoaded() and BaseApplication.isActivityVisible() are both true. Otherwise it
     * runs until onFinish.
     */
    private void startSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        final long totalMs = splashDurationMs + (FeatureFlags.ENABLE_LOGGING ? 0L : 5_000L);
        splashTimer = new CountDownTimer(totalMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keep waiting while an interstitial exists but is not ready to be shown yet
                if (interstitialAd != null
                        && (!interstitialAd.isLoaded() || !BaseApplication.isActivityVisible())) {
                    // Example: totalMs 7,000 and millisUntilFinished 4,900 give elapsed 2,100,
                    // which is at least 2,000, so the image hides while the wait continues.
                    long elapsed = totalMs - millisUntilFinished;
                    if (elapsed >= splashDurationMs) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    // Cancelling first stops onFinish from calling finishSplash a second time.
                    splashTimer.cancel();
                    finishSplash();
                }
            }

            @Override
            public void onFinish() {
                finishSplash();
            }
        };
        splashTimer.start();
    }

    /**
     * The extra is removed after use so that a later call on the same intent does not reopen the
     * widget settings.
     */
    public void openWidgetSettingsIfRequested() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(getContext(), AppWidgetSettingActivity.class));
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * The drawer action is posted after 200 ms in every case. handleAppSettingsRequest reads the
     * flag when it runs.
     */
    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettingsRequested = true;
        }
        new Handler().postDelayed(this::handleAppSettingsRequest, 200L);
    }

    /**
     * toggleNavigation opens the drawer here when the back stack is empty.
     */
    private void handleAppSettingsRequest() {
        if (openAppSettingsRequested) {
            toggleNavigation();
        }
    }


    /**
     * The exit interstitial is offered only when interstitialAd.isLoaded() is true and none has
     * been shown yet; the exit dialog then follows through the ad listener's onAdOpened().
     */
    public void showExitInterstitialOrExit() {
        if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialShown) {
            // onAdOpened reads and clears this flag, so the exit dialog is built while the ad
            // covers the screen.
            pendingBackAd = true;
            interstitialAd.show();
        } else {
            showExitAppDialog();
        }
    }

    /**
     * Stored count of cancelled overlay prompts. Example: two cancels store 2, and
     * isOverlayCancelLimitReached then returns true.
     */
    private void incrementOverlayCancelCount() {
        SharedPreference.setInt(this,
                "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this,
                        "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsCOUNT_CANCEL_OVERLAY_PERMISSION",
                        0) + 1);
    }

    private boolean isOverlayCancelLimitReached() {
        return SharedPreference.getInt(this,
                "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsCOUNT_CANCEL_OVERLAY_PERMISSION",
                0) >= 2;
    }

    /**
     * Nothing happens if news is off or overlay permission is already granted. An open dialog is
     * not stacked. With autoGrant and two or more stored cancels, news is disabled and no dialog
     * appears.
     */
    public void showTodayWeatherNewsDialog(boolean autoGrant) {
        if (!NewsHelper.isNewsEnabled(getContext()) || WeatherUtils.canDrawOverlays(MainActivity.this)) {
            return;
        }
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        if (isOverlayCancelLimitReached() && autoGrant) {
            NewsHelper.setNewsEnabled(getContext(), false);
            return;
        }
        // The buttons map to onNewsDialogCancel, which counts a cancel, and onNewsDialogGrant,
        // which asks for the overlay permission.
        newsDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onNewsDialogCancel(dialog, which))
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, which) -> onNewsDialogGrant(dialog, which))
                .build();
        newsDialog.show();
    }

    private void onNewsDialogCancel(MaterialDialog dialog, DialogAction which) {
        incrementOverlayCancelCount();
    }

    private void onNewsDialogGrant(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Creates the ad only when FeatureFlags.ENABLE_TEST_MODE is set and the device is online.
     * Otherwise interstitialAd keeps its current value.
     */
    private void loadInterstitialAd(String adsId) {
        boolean allow = FeatureFlags.ENABLE_TEST_MODE && UtilsLib.isNetworkConnect(getContext());
        if (allow) {
            interstitialAd = AdHelper.createInterstitialAdWithId(
                    getContext(),
                    adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // With retries off, the ad is dropped so the splash stops waiting for it.
                        if (!WeatherUtils.isAdsRetryEnabled()) {
                            interstitialAd = null;
                            return;
                        }
                        DebugLog.loge("\n---" +
                                "\nadsId: " + adsId +
                                "\ntryToReloadInterstitialOPA: " + interstitialRetry
                                + "\n---");
                        // Retry trace: count 0 becomes 1 and loads the retry_1 id, count 1 becomes
                        // 2 and loads retry_2, and a third failure drops the ad and resets the
                        // count. Each retry replaces interstitialAd.
                        if (interstitialRetry < 2) {
                            interstitialRetry++;
                            if (interstitialRetry == 1) {
                                loadInterstitialAd(getString(R.string.interstitial_open_app_retry_1));
                            } else if (interstitialRetry == 2) {
                                loadInterstitialAd(getString(R.string.interstitial_open_app_retry_2));
                            }
                        } else {
                            // Setting the ad to null also ends the splash wait on the next tick.
                            interstitialAd = null;
                            interstitialRetry = 0;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Only the exit path sets this flag, so a splash or back-stack ad opening
                        // does nothing here.
                        if (pendingBackAd) {
                            pendingBackAd = false;
                            showExitAppDialog();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Closing a splash ad hides the overlay and then runs the setup that
                        // finishSplash deferred. Closing any other ad leaves the flag false and
                        // does nothing.
                        if (pendingInterstitialShow) {
                            pendingInterstitialShow = false;
                            mProgressLoading.setVisibility(View.GONE);
                            checkLocationPermissionAndSetup();
                        }
                    }
                }
            );
        }
    }

    private void scheduleHourlyCleanup() {
        new Handler().postDelayed(this::clearHourlyWeatherCache, 3_000L);
    }

    private void clearHourlyWeatherCache() {
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * Skipped with logging on or when app settings were requested. Otherwise checkProVersionPrompt
     * runs after 500 ms.
     */
    private void scheduleProVersionCheck() {
        if (FeatureFlags.ENABLE_LOGGING || openAppSettingsRequested) {
            return;
        }
        new Handler().postDelayed(this::checkProVersionPrompt, 500);
    }

    /**
     * The stored counter rises by one on each launch until a choice disables it. Trace: the prompt
     * shows at 3, the counter then jumps to 5, so the next launch stores 6 and later prompts fall
     * on 10, 15, 20 and so on.
     */
    private void checkProVersionPrompt() {
        boolean proVersionDisabled = SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false);
        if (!proVersionDisabled) {
            int count = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1;
            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
            if (count > 0 && (count == 3 || count % 5 == 0)) {
                if (count == 3) {
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                }
                showProVersionDialog();
            }
        }
    }

    /**
     * The field is never cleared, so each activity instance builds and shows this dialog at most
     * once.
     */
    public void showProVersionDialog() {
        if (proVersionDialog != null) {
            return;
        }
        proVersionDialog = new MaterialDialog.Builder(MainActivity.this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, which) -> onProVersionAccept(dialog, which))
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, which) -> onProVersionDecline(dialog, which))
                .build();
        // If show() throws, the exception is printed and the dialog field stays set.
        try {
            proVersionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepting or declining stops future prompts. "Later" has no callback, so the counter keeps
     * running.
     */
    private void onProVersionAccept(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppLinks.openPrivacyPolicy(getContext());
    }

    private void onProVersionDecline(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    /**
     * Warns when GPS is on but the mode is not high accuracy. It then starts LocationService in
     * every case and returns true.
     */
    public boolean startLocationTracking() {
        if (!isLocationModeOn() && isGpsProviderEnabled()) {
            showLowAccuracyDialog();
        }
        startService(new Intent(MainActivity.this, LocationService.class));
        return true;
    }

    /**
     * From KitKat on, only LOCATION_MODE_HIGH_ACCURACY counts. A missing setting leaves 0, which
     * gives false. Older versions count any non-empty list of allowed providers.
     */
    public boolean isLocationModeOn() {
        int locationMode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != 0 &&
                    locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void showLowAccuracyDialog() {
        // Not cancelable, so the user must choose. Cancel stops the wait for a location, and
        // Settings returns through request 116.
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onLowAccuracyCancel(dialog, which))
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> onLowAccuracySettings(dialog, which))
                .build()
                .show();
    }

    private void onLowAccuracyCancel(MaterialDialog dialog, DialogAction which) {
        // Clearing it stops a later address update from jumping the pager.
        awaitingLocation = false;
        dismissProgressDialog();
    }

    private void onLowAccuracySettings(MaterialDialog dialog, DialogAction which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // onActivityResult's 116 branch then tracks again if GPS is on, or falls back to the IP
        // lookup.
        startActivityForResult(intent, 116);
    }

    /**
     * Called on resume, when the top banner loads and after each back press, so the current page
     * and the fragments can attach or hide their banners.
     */
    private void refreshAllFragments() {
        if (addressAdapter != null && pager != null) {
            addressAdapter.refreshFragment(pager.getCurrentItem());
        }
        if (dailyForecastFragment != null) {
            dailyForecastFragment.attachBanner();
        }
        if (weatherFragment != null) {
            weatherFragment.attachBanner();
        }
        if (forecastFragment != null) {
            forecastFragment.updateBannerVisibility();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // videoController exists only when live backgrounds were on in initViews, and this check
        // guards its use.
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            videoController.resume();
        }
        // Lets finishSplash show the interstitial again.
        stopped = false;
        // onPause makes the opposite call. The splash countdown reads
        // BaseApplication.isActivityVisible(), so both calls must stay in step.
        BaseApplication.activityResumed();
        updateLockIcon();
        refreshAllFragments();
        // addressAdapter stays null if setupViewPager failed before creating it.
        if (addressAdapter != null) {
            addressAdapter.reloadFragment(pager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
        // The video pauses while hidden and resumes in onResume.
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            videoController.pause();
        }
    }

    @Override
    protected void onStop() {
        // Set before super.onStop() so the splash logic sees the screen as stopped.
        stopped = true;
        WeatherUtils.setKeyboardVisible(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Late IP callbacks check this flag and skip their work.
        active = false;
        // A splash still counting down must not finish on the destroyed screen.
        splashTimer.cancel();
        // Mirrors the five registerReceiver calls in onCreate.
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);

        EventBus.getDefault().unregister(this);
        BaseApplication.mainActivityAlive = false;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change, this relaunches the screen in a new, cleared task and finishes
        // this instance.
        if (recreateRequested) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs from initAdsAfterDelay. The three banner loads run one after another, and only in test
     * mode.
     */
    private void loadAds() {
        if (FeatureFlags.ENABLE_TEST_MODE) {
            new Thread(this::loadBannerAds).run();
            new Thread(this::loadBannerPageAds).run();
            new Thread(this::loadExitDialogBannerAds).run();
        }
    }

    private void loadBannerAds() {
        String bannerId = MainActivity.this.getContext().getResources().getString(R.string.banner_ads);
        loadBannerAd(bannerId);
    }

    private void loadBannerPageAds() {
        String bannerId = getString(R.string.banner_medium_ads_page);
        loadBannerPageAd(bannerId);
    }

    private void loadExitDialogBannerAds() {
        String bannerId = getString(R.string.banner_medium_exit_dialog);
        loadExitDialogBannerAd(bannerId);
    }

    /**
     * Stores the view in WeatherRegistry.topBannerAd so fragments can attach it. On failure it is
     * hidden, and on retry the old view is detached from its parent before a new one replaces the
     * field.
     */
    private void loadBannerAd(String adsId) {
        WeatherRegistry.topBannerAd = AdHelper.createAppContextBannerAd(getContext(), adsId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (WeatherRegistry.topBannerAd != null) {
                    WeatherRegistry.topBannerAd.setVisibility(View.GONE);
                }

                if (!WeatherUtils.isAdsRetryEnabled()) {
                    return;
                }

                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadBannerAds: " + bannerRetryCount
                        + "\n---");
                // Same two-step retry as the interstitial: retry_1, then retry_2, then reset to 0
                // and stop.
                if (bannerRetryCount < 2) {
                    if (WeatherRegistry.topBannerAd != null && WeatherRegistry.topBannerAd.getParent() != null) {
                        ((ViewGroup) WeatherRegistry.topBannerAd.getParent()).removeView(WeatherRegistry.topBannerAd);
                    }
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadBannerAd(getString(R.string.banner_ads_retry_1));
                    } else if (bannerRetryCount == 2) {
                        loadBannerAd(getString(R.string.banner_ads_retry_2));
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A success resets the counter and calls refreshAllFragments so pages attach the
                // new banner.
                bannerRetryCount = 0;
                WeatherRegistry.topBannerAd.setVisibility(View.VISIBLE);
                refreshAllFragments();
            }
        });
    }

    /**
     * Stores the page banner in WeatherRegistry.nativeAd with the same hide-on-failure and two-id
     * retry scheme.
     */
    private void loadBannerPageAd(String adsId) {
        WeatherRegistry.nativeAd = AdHelper.createBannerAdWithId(getContext(),
                adsId,
                new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerPageRetryCount = 0;
                WeatherRegistry.nativeAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                WeatherRegistry.nativeAd.setVisibility(View.GONE);
                if (!WeatherUtils.isAdsRetryEnabled()) {
                    return;
                }
                DebugLog.loge("\n---" +
                        "\nadsId: " + adsId +
                        "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount
                        + "\n---");
                if (bannerPageRetryCount < 2) {
                    // The failed view is detached so the retry's new view can later be attached to
                    // a container.
                    if (WeatherRegistry.nativeAd != null && WeatherRegistry.nativeAd.getParent() != null) {
                        ((ViewGroup) WeatherRegistry.nativeAd.getParent()).removeView(WeatherRegistry.nativeAd);
                    }
                    bannerPageRetryCount++;
                    if (bannerPageRetryCount == 1) {
                        loadBannerPageAd(getString(R.string.banner_medium_ads_page_retry_1));
                    } else if (bannerPageRetryCount == 2) {
                        loadBannerPageAd(getString(R.string.banner_medium_ads_page_retry_2));
                    }
                } else {
                    bannerPageRetryCount = 0;
                }
            }
        });
    }

    /**
     * Loads the banner that showExitAppDialog attaches into the exit dialog. Failures retry twice
     * with alternate ids.
     */
    private void loadExitDialogBannerAd(String adsId) {
        if (FeatureFlags.ENABLE_TEST_MODE) {
            WeatherRegistry.bottomBannerAd = AdHelper.createBannerAdWithId(MainActivity.this, adsId, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherRegistry.bottomBannerAd != null) {
                        WeatherRegistry.bottomBannerAd.setVisibility(View.VISIBLE);
                    }
                    exitBannerRetryCount = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherRegistry.bottomBannerAd != null) {
                        WeatherRegistry.bottomBannerAd.setVisibility(View.GONE);
                    }
                    if (!WeatherUtils.isAdsRetryEnabled()) {
                        return;
                    }

                    DebugLog.loge("\n---" +
                            "\nadsId: " + adsId +
                            "\ntryToReloadBannerDialogQuitApp: " + exitBannerRetryCount
                            + "\n---");
                    if (exitBannerRetryCount < 2) {
                        // The old view is removed from any parent before the field is replaced by
                        // the retry's new ad.
                        if (WeatherRegistry.bottomBannerAd != null && WeatherRegistry.bottomBannerAd.getParent() != null) {
                            ((ViewGroup) WeatherRegistry.bottomBannerAd.getParent()).removeView(WeatherRegistry.bottomBannerAd);
                        }
                        exitBannerRetryCount++;
                        if (exitBannerRetryCount == 1) {
                            loadExitDialogBannerAd(getString(R.string.banner_medium_exit_dialog_retry_1));
                        } else if (exitBannerRetryCount == 2) {
                            loadExitDialogBannerAd(getString(R.string.banner_medium_exit_dialog_retry_2));
                        }
                    } else {
                        exitBannerRetryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * The gift icon stays hidden until the ad listener's onAdLoaded(). onAdClosed() hides the
     * icon again and starts a new load.
     */
    private void loadGiftAd() {
        giftIcon.setVisibility(View.GONE);
        if (FeatureFlags.ENABLE_TEST_MODE && UtilsLib.isNetworkConnect(this)) {
            WeatherRegistry.interstitialAd = AdHelper.createInterstitialAd(getContext());
            WeatherRegistry.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    giftIcon.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    giftIcon.setVisibility(View.GONE);
                    // Closing the ad hides the icon, resets the counter and preloads the next gift
                    // ad at once.
                    interstitialRetryCount = 0;
                    WeatherRegistry.interstitialAd.loadAd(AdHelper.createAdRequest(getContext()));
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    giftIcon.setVisibility(View.GONE);
                    // Up to three reloads follow a failure. After that the counter resets and the
                    // icon stays hidden until the next gift click.
                    if (interstitialRetryCount < 3) {
                        WeatherRegistry.interstitialAd.loadAd(AdHelper.createAdRequest(getContext()));
                        interstitialRetryCount++;
                    } else {
                        interstitialRetryCount = 0;
                    }
                }
            });
        }
    }

    /**
     * True when the GPS provider is enabled, whatever the accuracy mode.
     */
    public boolean isGpsProviderEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Settings returns through request 116. Cancel does an IP lookup when a location tap is
     * waiting; otherwise it starts LocationService anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (awaitingLocation) {
                    requestLocationByIp(true);
                } else {
                    startService(new Intent(MainActivity.this, LocationService.class));
                }

                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // 1004 rechecks the permission itself rather than reading grantResults. 1010 concerns
        // READ_PHONE_STATE.
        switch (requestCode) {
            case 1004:
                // The approximate location alone is enough, as for the other location checks.
                boolean permitted = RuntimePermissions.checkAccessLocationPermission(getContext());
                if (permitted) {
                    // Granted with GPS off: the settings dialog appears and the first-run flag is
                    // stored as false, so the setup path will not show it again.
                    if (!isGpsProviderEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationTracking();
                    }
                } else {
                    // Denial stops the wait for the location tap and falls back to the IP lookup.
                    awaitingLocation = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                // The toast appears only when permission was not granted and the platform still
                // allows a rationale for READ_PHONE_STATE.
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    boolean showDeniedMsg = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
                    if (showDeniedMsg) {
                        UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                    }
                }
                break;
        }
    }

    /**
     * Opens Wi-Fi settings and returns true only when no network is connected. The return arrives
     * as request 115 in onActivityResult.
     */
    public boolean openWifiSettings() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (!isConnected) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
        return false;
    }

    /**
     * Starts or stops ServiceLockScreen to match the stored KEY_LOCK_SCREEN value.
     */
    private void updateLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", MainActivity.this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        startService(new Intent(MainActivity.this, ServiceLockScreen.class));
    }

    private void stopLockScreenService() {
        stopService(new Intent(MainActivity.this, ServiceLockScreen.class));
    }

    /**
     * Any exception from library setup is printed and ignored, so the ad loads that follow still
     * run.
     */
    private void initLibrary() {
        try {
            LibraryInitializer.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The previous dialog is dismissed first, so at most one progress dialog is tracked. It cannot
     * be cancelled and is closed by dismissProgressDialog from the result paths.
     */
    private void showProgressDialog(String msg) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from initViews before the pager exists. The network dialog appears when offline or
     * when current-location is disabled. Otherwise an IP lookup starts if the current address has
     * no geometry.
     */
    private void loadAddressesAndCheckLocation() {
        addresses.clear();
        // Load the saved address list
        addresses.addAll(ApplicationModules.getAddressList(getContext()));

        ensureAdViewAddress(addresses);

        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (!WeatherUtils.isNetworkAvailable(this) || !currentLocationEnabled) {
            showNetworkNotFoundDialog();
        } else {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if ((currentAddress == null || currentAddress.getGeometry() == null)) {
                requestLocationByIp(true);
            }
        }
    }

    private void requestLocationByIp(boolean showProgress) {
        // A lookup already in flight is left alone, so repeated triggers do not stack requests or
        // dialogs.
        if (locationByIpHelper.isRequesting()) {
            return;
        }
        // Without a network or with current-location off, nothing happens and no progress dialog
        // is shown.
        boolean requestAllowed = WeatherUtils.isNetworkAvailable(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestAllowed) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            locationByIpHelper.request(getContext());

        }
    }

    /**
     * Every call builds a new dialog and keeps it in the field, so the 115 result and
     * connectivityReceiver can dismiss the most recent one.
     */
    private void showNetworkNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        networkNotFoundDialog = builder.create();
        networkNotFoundDialog.show();
    }

    /**
     * Builds a new adapter on every call. Pages are offset by one from list indices, as
     * selectAddressPage's i + 1 shows, and any exception aborts the rest silently.
     */
    private void setupViewPager() {
        try {
            addressAdapter = new WeatherPagerAdapter(getSupportFragmentManager(),
                    addresses);
            pager.setAdapter(addressAdapter);

            pageIndicator.setViewPager(pager);
            final float density = getResources().getDisplayMetrics().density;
            // The radius is 5 dp in pixels. Example: density 3.0 gives 15 px.
            pageIndicator.setRadius(5 * density);

            pageChangeListener = new PageChangeHandler(pager, addressAdapter, addresses);
            pageChangeListener.setPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (addressAdapter != null) {
                        addressAdapter.startFragment(position);
                    }

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With two or more entries, and the ad entry last, page 1 is the first real address.
            // Example: [Home, ad] gives page 1.
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
            // Throws on an empty list. The catch below then skips the remaining setup.
            setToolbarTitle(addresses.get(0).getFormatted_address());
            // A single entry is bound directly because no page change will trigger it.
            if (addresses.size() == 1) {
                addressAdapter.bindFragment(0);
            }
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Each page change resets the background to the partly-cloudy color and hides
                    // the video layer.
                    int color = ContextCompat.getColor(MainActivity.this, R.color.color_bg_partly_cloudy_day);
                    homeBackground.setBackgroundColor(color);
                    videoLayout.clearAnimation();
                    videoLayout.setVisibility(View.GONE);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Picks the first address whose formatted text matches, ignoring case. Example: a match at
     * index 2 selects page 3.
     */
    private void selectAddressPage(String addressId) {
        if (pager == null) {
            return;
        }
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getFormatted_address().equalsIgnoreCase(addressId)) {
                pager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    public void reloadAddresses() {
        // Replaces the list reference rather than clearing the old list, then rebuilds the pager
        // on the new list.
        ArrayList<Address> addressList = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
        ensureAdViewAddress(addressList);
        this.addresses = addressList;
        setupViewPager();
        if (hasWidgetExtra) {
            selectAddressPage(widgetLocationKey);
        }
    }

    private void initViews() {
        // Read before the addresses load. It decides whether the location icon shows.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);

        // Uses locationByIpHelper, which onCreate created before calling this method.
        loadAddressesAndCheckLocation();
        widgetLocationKey = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        // The widget's address is selected one second later, once the pager has pages.
        new Handler().postDelayed(MainActivity.this::selectWidgetAddress, 1_000);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationView = findViewById(R.id.navigation_drawer);
        homeOptionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);

        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeBackground = (ImageView) findViewById(R.id.ivHome);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        giftIcon = (ImageView) findViewById(R.id.iv_gift_home);
        lockIcon = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockHomeText = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        // The toolbar starts with the advertisement label until setupViewPager sets the first
        // address's title.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        // Runs after titleText is found because setupViewPager sets the toolbar title, and after
        // pager and pageIndicator are found.
        setupViewPager();
        giftIcon.setVisibility(View.GONE);

        videoLayout = (RelativeLayout) findViewById(R.id.rll_video);
        // videoController is created only in this branch. Other methods check
        // isLiveBackgroundEnabled before using it.
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            VideoView videoView = (VideoView) findViewById(R.id.videoViewHome);
            videoController = new VideoBackgroundController(videoView, getPackageName());
            videoController.init();
            int color = ContextCompat.getColor(this, R.color.color_bg_partly_cloudy_day);
            homeBackground.setBackgroundColor(color);
            videoLayout.setBackgroundColor(color);
            videoLayout.setVisibility(View.VISIBLE);

        } else {
            WeatherUtils.loadBackgroundImage(MainActivity.this, R.drawable.bg1, homeBackground);
        }

        ivWarningAutoStartManager.setVisibility(View.GONE);

        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer reports item taps back to onNavigationDrawerItemSelected.
        navigationDrawerFragment.setListener(this);
        final DisplayMetrics metrics = new DisplayMetrics();
        MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        assert (navigationView != null);
        // The drawer takes 80% of the screen width. Example: 1080 px gives 864 px.
        navigationView.getLayoutParams().width = screenWidth * 8 / 10;
        if (currentLocationEnabled) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawer, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Taps on the pager are disabled while the drawer is open.
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        titleToolbarLayout.setOnClickListener(
                new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Taps are ignored while the drawer is open. Otherwise MyLocationActivity
                        // opens with request 110 and the drawer is locked closed until a back or
                        // toggle action unlocks it.
                        if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                            return;
                        }
                        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                            Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                            startActivityForResult(intent, 110);
                            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        } else {
                            showNetworkNotFoundDialog();
                        }
                    }
                }
        );

        assert locationLayout != null;
        locationIcon.setOnClickListener(this::onLocationClick);

        giftIcon.setOnClickListener(this::onGiftClick);
        lockHomeLayout.setOnClickListener(this::onLockScreenClick);
        // Icons must be in place before the lock state and dark overlay are applied.
        updateLockIcon();

        updateDarkBackground();
    }

    private void selectWidgetAddress() {
        if (hasWidgetExtra) {
            selectAddressPage(widgetLocationKey);
        }
    }

    private void onNavigationClick(View v) {
        toggleNavigation();
    }

    private void onLocationClick(View v) {
        // A manual location request cancels any pending widget page selection and marks that the
        // next update should jump to page 1.
        hasWidgetExtra = false;
        awaitingLocation = true;
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // With GPS on, a progress dialog shows while LocationService runs. With GPS off,
                // the settings dialog decides.
                if (isGpsProviderEnabled()) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                    startLocationTracking();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } else {
            showNetworkNotFoundDialog();
        }
    }

    private void onGiftClick(View v) {
        if (WeatherUtils.isNetworkAvailable(MainActivity.this.getContext())) {
            showInterstitialOrNext();
        } else {
            openWifiSettings();
        }
    }

    private void onLockScreenClick(View v) {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        // Turns WeatherRegistry.adsEnabled off before either branch runs.
        WeatherRegistry.adsEnabled = false;
        if (!lockScreenEnabled) {
            // Check if overlay permission granted or not
            boolean granted = WeatherUtils.canDrawOverlays(MainActivity.this);
            // With overlay permission granted, lock-screen mode is saved, the listener is told,
            // and the service starts. onActivityResult's 1102 branch repeats these steps once
            // permission is granted later.
            if (granted) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockScreenListener.onResult(true, "LOCK_HOME");

                Toast.makeText(MainActivity.this.getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                updateAutoStartWarning();
            } else {
                WeatherUtils.requestOverlayPermission(MainActivity.this);
            }
        } else {
            showTurnOffLockScreenDialog();
        }
    }

    /**
     * Shows the dark overlay image when KEY_DARK_BACKGROUND_ENABLE is stored as true.
     */
    public void updateDarkBackground() {
        boolean darkEnabled = SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!darkEnabled) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public TextView getLockHomeText() {
        return lockHomeText;
    }

    /**
     * ButterKnife calls this on a tap of the warning icon. The dialog's buttons run
     * autoStartDialogListener.
     */
    @OnClick(R.id.iv_warning_auto_start_manager)
    void showDialogAutoStartManager() {
        AutoStartUtils.showAutoStartDialog(MainActivity.this.getContext(), autoStartDialogListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up action follows the same rules as the back key.
        handleBackPress();
        return super.onSupportNavigateUp();
    }

    private void showTurnOffLockScreenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Turning off saves false, redraws the icon, tells the listener, stops the service
                // and rechecks the auto-start warning.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
                lockScreenListener.onResult(false, "LOCK_HOME");
                stopLockScreenService();
                updateAutoStartWarning();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateLockIcon() {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLocationViewsClickable(boolean click) {
        locationLayout.setClickable(click);
        titleToolbarLayout.setClickable(click);
    }

    public void setNavigationIconDrawable(Drawable resID) {
        toolbar.setNavigationIcon(resID);
    }

    /**
     * currentTitle is kept so that back and toggle actions can restore it after a fragment screen.
     */
    public void setToolbarTitle(String title) {
        titleText.setText(title);
        startTitleMarquee();
        currentTitle = title;
    }

    Handler titleHandler;

    /**
     * The title ellipsizes first and switches to marquee after 3 s. Removing earlier callbacks
     * restarts that delay on every title change.
     */
    public void startTitleMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        titleHandler.removeCallbacks(titleMarqueeRunnable);
        titleHandler.postDelayed(titleMarqueeRunnable, 3_000);
    }

    Runnable titleMarqueeRunnable = new Runnable() {

        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A limit of -1 makes the marquee repeat without end.
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * Hides the home pager, options and location icon for a full-screen fragment. handleBackPress
     * and toggleNavigation show them again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackgroundRes(int resId) {
        homeBackground.setBackgroundResource(resId);
        locationIcon.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        homeOptionLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the stored background, or the search background when true. In live mode the stored
     * color and video are reapplied. Otherwise bg1 is used when no resource is stored.
     */
    public void updateBackground(boolean isSearchLocationAddress) {
        if (!isSearchLocationAddress) {
            if (!WeatherUtils.isLiveBackgroundEnabled()) {
                if (backgroundRes != 0) {
                    homeBackground.setBackgroundResource(backgroundRes);
                } else {
                    homeBackground.setBackgroundResource(R.drawable.bg1);
                }
            } else {
                videoController.restoreVideo(videoRes);
                videoLayout.setBackgroundColor(backgroundRes);
                homeBackground.setBackgroundColor(backgroundRes);
            }
        } else {
            homeBackground.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Without live backgrounds it sets the address's image. With them, the video changes only when
     * the address key changes, and DEFAULT_BACKGROUND shows only the color.
     */
    public void setBackgroundByName(String address) {
        if (!WeatherUtils.isLiveBackgroundEnabled()) {
            backgroundRes = WeatherUtils.getBackgroundRes(address);
            homeBackground.setImageResource(backgroundRes);
        } else {
            LiveBackgroundRes liveBackground = WeatherUtils.getLiveBackgroundRes(address, this);
            if (liveBackground != null) {
                if (!TextUtils.equals(currentBackgroundKey, address)) {
                    currentBackgroundKey = address;
                    if (TextUtils.equals(address, "DEFAULT_BACKGROUND")) {
                        backgroundRes = liveBackground.getColorBackgroundRes();
                        homeBackground.setBackgroundColor(backgroundRes);
                        videoLayout.setBackgroundColor(backgroundRes);
                        videoLayout.setVisibility(View.GONE);
                    } else {
                        backgroundRes = liveBackground.getColorBackgroundRes();
                        homeBackground.setBackgroundColor(backgroundRes);
                        videoLayout.setBackgroundColor(backgroundRes);
                        videoLayout.setVisibility(View.VISIBLE);
                        videoRes = liveBackground.getVideoBackgroundRes();
                        videoController.changeVideo(videoRes);
                    }
                } else {
                    videoLayout.setVisibility(View.VISIBLE);
                    backgroundRes = liveBackground.getColorBackgroundRes();
                    homeBackground.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                }
            }
        }
    }

    /**
     * The request-code blocks are independent ifs, so each is checked in turn. 115 comes back from
     * Wi-Fi settings, 110 from MyLocationActivity, 116 from location settings, 1102 from the
     * overlay check and 888 from the radar screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    Intent data) {
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(MainActivity.this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkNotFoundDialog != null && networkNotFoundDialog.isShowing()) {
                    networkNotFoundDialog.dismiss();
                }

                if (RuntimePermissions.checkAccessLocationPermission(getContext())
                        && currentLocationEnabled) {
                    // First-run flow only: GPS off after connecting shows the settings dialog.
                    if (!isGpsProviderEnabled() && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }

                // A known location, or current-location turned off, just rebinds the current page.
                // Otherwise location is found by service or by IP.
                if ((currentAddress != null && currentAddress.getGeometry() != null) || !currentLocationEnabled) {
                    if (addressAdapter != null) {
                        addressAdapter.bindFragment(pager.getCurrentItem());
                    }
                } else {
                    boolean shouldStartLocationService = WeatherUtils.isLocationEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext());
                    if (shouldStartLocationService) {
                        startLocationTracking();
                    } else {
                        requestLocationByIp(true);
                    }
                }

            } else {
                showNetworkNotFoundDialog();
            }
        }

        if (resultCode == RESULT_OK && requestCode == 110) {
            updateLocationViews();
            // A changed list is reloaded in place, the pager rebuilt and other components told
            // through onAddressListChanged.
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
                WeatherUtils.onAddressListChanged(MainActivity.this.getContext());

            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                // The returned address is selected a second later.
                new Handler().postDelayed(() -> selectAddressPage(data.getStringExtra("KEY_FORMATTED_ADDRESS")), 1_000);
            }

        }

        if (requestCode == 116) {
            if (isGpsProviderEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationTracking();
            } else {
                requestLocationByIp(true);
            }
        }
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(MainActivity.this)) {
                // Without the overlay permission the listener is told the lock stays off.
                lockScreenListener.onResult(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockScreenListener.onResult(true, "LOCK_HOME");
                Toast.makeText(MainActivity.this.getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                updateAutoStartWarning();
            }
            updateLockIcon();
        }

        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null) {
            if (data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddressList();
                    setupViewPager();
                    WeatherUtils.onAddressListChanged(MainActivity.this.getContext());
                }
                // Selects the address the radar screen returned, after rebuilding the list if it
                // changed.
                selectAddressPage(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears and refills the existing list in place. An IP lookup starts when the first entry is
     * the current address without geometry.
     */
    private void reloadAddressList() {
        addresses.clear();
        // Load the saved address list
        addresses.addAll(ApplicationModules.getAddressList(getContext()));

        ensureAdViewAddress(addresses);

        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (currentLocationEnabled) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call repeatedly. The dialog field is set to null after dismissal, and exceptions are
     * printed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup. It reads addresses from Preference rather than
     * ApplicationModules and rebuilds the pager, and any exception is swallowed.
     */
    private void loadSavedAddresses() {
        try {
            // Dismiss progress
            dismissProgressDialog();

            addresses.clear();
            if (Preference.getAddressList(MainActivity.this) != null) {
                addresses.addAll(Preference.getAddressList(MainActivity.this));
            }

            ensureAdViewAddress(addresses);

            setupViewPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Any request error switches to offline mode and closes a progress dialog.
        setOfflineMode();
        dismissProgressDialog();
    }

    @Override
    public void onFailure(RequestType type, int code,
                          String message) {
        super.onFailure(type, code, message);
        // Only IP-lookup failures while the screen is alive are handled here.
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && active) {
            setOfflineMode();
            dismissProgressDialog();
            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(),
                    getContext());
            // Saved addresses load only when the stored KEY_OBJECT_ADDRESS object has no geometry.
            // The failure message then appears as a toast.
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, message);
            }
        }
    }

    /**
     * Accepts only IP-lookup results while the activity is active and the body contains
     * "country_code"; anything else, or any exception, dismisses the progress dialog and switches
     * to offline mode.
     */
    @Override
    public void onSuccess(RequestType type, String result, String message) {
        super.onSuccess(type, result, message);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)
                    && active
                    && result.contains("country_code")) {
                locationIcon.setVisibility(View.VISIBLE);
                // Parse location network
                LocationNetwork locationNetwork = parseLocationNetwork(result);
                // Get current address
                Address currentAddress = ApplicationModules.getCurrentAddress(MainActivity.this.getContext());
                // With no current address yet, a new one is created and flagged as the current
                // location.
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }

                // If parsing fails, the existing address keeps its data. Only an empty label is
                // filled with the current-location text.
                try {
                    currentAddress.setFormatted_address(locationNetwork.getCity()
                            + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(),
                            locationNetwork.getLongitude())));
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, MainActivity.this);
                } catch (Exception e) {
                    if (currentAddress.getFormatted_address() == null
                            || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }

                // The ongoing notification is scheduled only when getCurrentAddress still returns
                // null at this point.
                if (WeatherUtils.isOngoingNotificationEnabled(MainActivity.this) && ApplicationModules.getCurrentAddress(MainActivity.this) == null) {
                    NotificationScheduler.scheduleOngoingNotification(MainActivity.this);
                }

                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());

                if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
                    // Decides whether to start the ongoing notification work.
                    boolean startNotification = !WeatherUtils.isEmpty(addresses) || addresses.get(0).isAdView();
                    if (startNotification) {
                        Intent intent = new Intent();
                        OngoingNotificationService.startNotificationWork(
                                getContext(),
                                intent);
                    }
                }


                // The list is rebuilt from storage so the new current address appears, with the ad
                // entry kept last.
                addresses.clear();
                addresses.addAll(ApplicationModules.getAddressList(getContext()));
                ensureAdViewAddress(addresses);

                dismissProgressDialog();
                if (addressAdapter == null) {
                    setupViewPager();
                } else {
                    addressAdapter.notifyDataSetChanged();
                }
                // A pending location tap is consumed here. Example: [current, ad] has size 2, so
                // page 1 is selected.
                if (pager != null && addresses.size() >= 2 && awaitingLocation) {
                    awaitingLocation = false;
                    pager.setCurrentItem(1);
                }

                // Page 1 is bound directly because selecting an already-current page does not fire
                // a page change.
                if (pager.getCurrentItem() == 1) {
                    addressAdapter.bindFragment(1);
                }

                if (hasWidgetExtra) {
                    selectAddressPage(widgetLocationKey);
                }
                // The detected country is cached for other screens.
                AddressCache.saveCountry(MainActivity.this, locationNetwork.getCountry());
            } else {
                dismissProgressDialog();
                setOfflineMode();
            }
        } catch (Exception e) {
            dismissProgressDialog();
            setOfflineMode();
        }
    }

    /**
     * Parses the body into a JsonObject and then into LocationNetwork. Malformed JSON prints the
     * error and returns null.
     */
    private LocationNetwork parseLocationNetwork(String strResponse) {
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();
            com.google.gson.JsonObject rootObject = gson.fromJson(strResponse, com.google.gson.JsonObject.class);
            locationNetwork = gson.fromJson(rootObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return locationNetwork;
    }

    /**
     * Replaces the content of fragment_container. Exceptions from the transaction are swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();

        } catch (Exception e) {
        }
    }

    /**
     * Shows only on counts 0, 3, 6, …. The counter rises on every call, so the 1st, 4th and 7th
     * calls are the eligible ones, and only when interstitialAd.isLoaded() is true.
     */
    private void showInterstitialAd() {
        if (FeatureFlags.ENABLE_TEST_MODE) {
            boolean duty = (interstitialShowCount == 0
                    || interstitialShowCount % 3 == 0);

            if (duty && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                // Once set, the exit flow skips its own interstitial.
                interstitialShown = true;
            }

            interstitialShowCount++;
        }
    }

    /**
     * Routed to the same back handling, inside a synchronized method.
     */
    @Override
    public synchronized void finishActivity() {
        handleBackPress();
    }

    /**
     * Back handling, in priority order: ignored while the loading overlay is visible, then popping
     * the fragment back stack, then closing the drawer, then the rate dialog or the exit flow. The
     * rate dialog is skipped in offline mode.
     */
    public void handleBackPress() {
        try {
            boolean splashVisible = mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE;
            if (splashVisible) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                try {
                    // References are dropped so refreshAllFragments skips the fragments that were
                    // just popped.
                    dailyForecastFragment = null;
                    weatherFragment = null;
                    forecastFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pager.setVisibility(View.VISIBLE);
                homeOptionLayout.setVisibility(View.VISIBLE);
                WeatherUtils.setKeyboardVisible(this, false);

                // Each pop counts toward the interstitial's display pattern.
                showInterstitialAd();
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                updateBackground(false);
                setToolbarTitle(currentTitle);
                setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationViews();
                homeOptionLayout.setVisibility(View.VISIBLE);
                setLocationViewsDisabled(false);
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);

            } else {
                // The rate dialog is offered only when online. If it shows, exitCheckRunnable
                // finishes the activity after the dialog closes.
                boolean rated = (!offlineMode ? RateHelper.showRateDialog(this,
                                1,
                                WeatherRegistry.supportEmail,
                                getString(com.utility.R.string.app_name))
                        : false);
                if (!rated) {
                    SharedPreferences exitPreferences =
                            getSharedPreferences("com.drasalia.weatherforecast.EXIT_APP_PREF",
                                    Context.MODE_PRIVATE);
                    // The "never show again" choice skips the exit dialog and its ad and finishes
                    // at once.
                    boolean valueExit =
                            exitPreferences.getBoolean("EXIT_APP_SEL",
                                    false);
                    if (!valueExit) {
                        showExitInterstitialOrExit();
                    } else {
                        finish();
                    }
                } else {
                    scheduleExitCheck();
                }
            }
            // Runs after every branch except the early return for the splash overlay.
            refreshAllFragments();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleExitCheck() {
        handler.postDelayed(exitCheckRunnable, 100);
    }

    /**
     * Checks every 100 ms until RateHelper reports the rate dialog closed. It then resets that
     * flag, stops polling and finishes the activity.
     */
    private Runnable exitCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (RateHelper.isRateDialogClosed()) {
                RateHelper.setRateDialogClosed(false);
                handler.removeCallbacks(exitCheckRunnable);
                exitCheckRunnable = null;
                handler = null;
                MainActivity.this.finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Re-enables the title and shows the location icon only when current-location is on.
     */
    private void updateLocationViews() {
        titleToolbarLayout.setEnabled(true);
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocationEnabled) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the exit dialog with the preloaded bottom banner. Failures are logged and no dialog
     * appears.
     */
    private void showExitAppDialog() {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
            adb.setTitle(R.string.msg_exit_app);
            View exitLayout = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);

            RelativeLayout adsContainer = (RelativeLayout) exitLayout.findViewById(R.id.ll_ads_container_exit);

            AdHelper.attachBannerAd(adsContainer, WeatherRegistry.bottomBannerAd);

            CheckBox checkBox = (CheckBox) exitLayout.findViewById(R.id.cb_never_show_again);
            // The checkbox saves its state as soon as it is toggled, even if the user then picks
            // No.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveExitAppPreference(buttonView, isChecked));
            adb.setView(exitLayout);
            adb.setPositiveButton(R.string.btn_yes,
                    (dialog, which) -> onExitConfirmed(dialog, which));
            adb.setNegativeButton(R.string.btn_no, (dialog, which) -> onExitCancelled(dialog, which));
            exitAppDialog = adb.create();
            exitAppDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Writes the EXIT_APP_SEL flag that handleBackPress reads to skip this dialog.
     */
    private void saveExitAppPreference(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences exitPreferences =
                getSharedPreferences("com.drasalia.weatherforecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor exitEditor = exitPreferences.edit();
        exitEditor.putBoolean("EXIT_APP_SEL", isChecked);
        exitEditor.apply();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitAppDialog.dismiss();
        // The activity finishes 150 ms after the dialog is dismissed.
        scheduleFinish();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Shows the gift ad if it is loaded. Otherwise a load starts, and the gift icon appears when
     * it completes.
     */
    public void showInterstitialOrNext() {
        if (WeatherRegistry.interstitialAd != null &&
                WeatherRegistry.interstitialAd.isLoaded()) {
            WeatherRegistry.interstitialAd.show();
        } else {
            loadGiftAd();
        }
    }

    private void scheduleFinish() {
        new Handler().postDelayed(this::exitApp, 150L);
    }


    private void exitApp() {
        MainActivity.this.finish();
    }

    /**
     * Drawer Navigation
     */
    public void toggleNavigation() {
        // Each branch depends on getBackStackEntryCount(). A value above 1 leaves the back icon in
        // place. Otherwise the home views, title, menu icon and drawer unlock are restored. With
        // an empty back stack, it closes or opens the drawer.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                homeOptionLayout.setVisibility(View.VISIBLE);
                if (!WeatherUtils.isLiveBackgroundEnabled()) {
                    // The background is restored according to the live-background mode, the same
                    // way as in updateBackground.
                    homeBackground.setBackgroundResource(backgroundRes);
                } else {
                    videoController.restoreVideo(videoRes);
                    homeBackground.setBackgroundColor(backgroundRes);
                    videoLayout.setBackgroundColor(backgroundRes);
                }

                WeatherUtils.setKeyboardVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    updateBackground(false);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationViews();
                    setToolbarTitle(currentTitle);
                    setLocationViewsDisabled(false);
                    homeOptionLayout.setVisibility(View.VISIBLE);
                }

            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Position 0 opens the location list when online, position 1 jumps to the first real
        // address page, and other positions do nothing.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkNotFoundDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Opens the location list with request 110 and locks the drawer closed, without checking the
     * network.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Same effect as setLocationViewsClickable with the opposite meaning of its flag.
     */
    public void setLocationViewsDisabled(boolean isDisabled) {
        if (isDisabled) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    // Moves the advertisement entry to the end of the list, adding one if missing
    private void ensureAdViewAddress(ArrayList<Address> addressList) {
        try {
            // A null argument is swapped for a local list, so the caller sees no change.
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
            Address adViewAddress = null;
            for (int i = 0; i < addressList.size(); i++) {
                Address address = addressList.get(i);
                // Only the first ad entry is moved. Example: [A, ad, B] becomes [A, B, ad].
                if (address.isAdView()) {
                    addressList.remove(i);
                    adViewAddress = address;
                    break;
                }
            }
            if (adViewAddress != null) {
                addressList.add(adViewAddress);
            } else {
                addressList.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Used as the ResultListener callback. It only redraws the lock icon.
     */
    @Override
    public void onResult(boolean lockScreenEnabled, String key) {
        if (lockScreenEnabled) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Seeds the famous-city data on an IO thread, observes on the main thread, ignores the result
     * and logs errors.
     */
    @SuppressLint("CheckResult")
    public void loadFamousCities() {
        Observable
                .create((ObservableOnSubscribe<Boolean>) MainActivity.this::loadFamousCitiesData)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(MainActivity::onCitiesLoadedResult, MainActivity::logError);
    }

    private void loadFamousCitiesData(ObservableEmitter emitter) {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
            // Cities are read from the Famous_Cities asset only when nothing is stored yet.
            if (famousCities == null || famousCities.isEmpty()) {
                AddressCache.saveFamousCities(this, WeatherUtils.readAssetFile(this, "Famous_Cities"));
            }
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private static void onCitiesLoadedResult(Boolean aBoolean) {
    }

    private static void logError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * Marks the screen offline, hides the drawer's rate entry and tells each pager fragment to
     * switch to offline mode.
     */
    public void setOfflineMode() {
        offlineMode = true;
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.setRateHidden(true);
        }
        if (addressAdapter != null) {
            addressAdapter.updateFragments(true);
        }
    }

    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }
        // The radar needs a connection and at least one stored address.
        if (WeatherUtils.isEmpty(ApplicationModules.getAddressList(MainActivity.this))) {
            UtilsLib.showToast(this, R.string.lbl_location_not_found);
            return;
        }

        if (addressAdapter != null) {
            try {
                int index = addressAdapter.toAddressIndex(pager.getCurrentItem());
                Address currentAddress = addresses.get(index);
                // On the ad page the first address is used instead.
                if (currentAddress.isAdView() && addresses.size() >= 2) {
                    currentAddress = addresses.get(0);
                }
                if (currentAddress == null) {
                    currentAddress = new Address();
                }
                if (currentAddress.getGeometry() == null
                        || currentAddress.getGeometry().getLocation() == null) {
                    // Without geometry, the address is given coordinates 0.0, 0.0 so an id can
                    // still be built.
                    currentAddress.setGeometry(new Geometry(new Location(0.0, 0.0)));
                }
                String addressId = ApplicationModules.getAddressId(currentAddress);
                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_ID", addressId);
                intent.putExtra("HIDE_RATE", offlineMode);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The radar's result comes back as request 888.
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    // Consumes clicks on these views
    @OnClick({R.id.progress_loading, R.id.rl_splash})
    void fakeClick() {
    }

    /**
     * Sent by the location side. DETECT_LOCATION asks for an IP lookup. Any other broadcast
     * reloads the stored addresses and refreshes the pager, and unlike onSuccess it leaves
     * awaitingLocation set.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            if (intent != null
                    && intent.getExtras() != null
                    && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationByIp(true);
            } else {
                dismissProgressDialog();
                List<Address> addressList = ApplicationModules.getAddressList(context);
                addresses.clear();
                addresses.addAll(addressList);
                ensureAdViewAddress(addresses);
                if (addressAdapter == null) {
                    setupViewPager();
                } else {
                    addressAdapter.notifyDataSetChanged();
                }
                // Jumps to the first real address when a location tap is waiting.
                if (pager != null && addresses.size() >= 2 && awaitingLocation) {
                    pager.setCurrentItem(1);
                }

                if (pager.getCurrentItem() == 1) {
                    addressAdapter.bindFragment(1);
                }
            }

        }
    };


    /**
     * Only records the change. onRestoreInstanceState acts on it.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreateRequested = true;
        }
    };

    /**
     * On connection, the network dialog closes and either an IP lookup starts, when
     * current-location is on with no current address, or the pager reloads. On loss, any progress
     * dialog closes and a toast appears. Exceptions are swallowed.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (connected) {
                    if (networkNotFoundDialog != null && networkNotFoundDialog.isShowing()) {
                        networkNotFoundDialog.dismiss();
                    }
                    boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentAddress = ApplicationModules.getCurrentAddress(MainActivity.this.getContext());
                    if (currentAddress == null && currentLocationEnabled) {
                        requestLocationByIp(true);
                    } else {
                        reloadAddresses();
                    }

                } else {
                    dismissProgressDialog();
                    Toast.makeText(MainActivity.this.getContext(), MainActivity.this.getContext().getString(R.string.network_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Redraws the lock icon from KEY_LOCK_SCREEN and passes the state to the drawer under
     * LOCK_SETTINGS.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            // Operate unlock icon
            if (lockScreenEnabled) {
                lockIcon.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.onResult(lockScreenEnabled, "LOCK_SETTINGS");
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute, and each tick is forwarded to the alert observer.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherRegistry.AlertObserver.onTimeTick();
        }
    };
}
