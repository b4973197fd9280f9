/*
 * Shows a full-screen weather lock screen as a system overlay window, driven by a started service.
 * On creation it checks the lock screen setting and the overlay permission, adds a touch-blocking
 * view and the inflated layout to the window manager, then loads cached weather for the first
 * saved address on an RxJava io thread and shows it in a pager. When no usable cache exists it
 * asks for the current location or fresh weather, and the request callbacks parse, save and
 * display the result, or stop the service when nothing can be shown. Completing the swipe, several
 * adapter buttons and a call-related audio focus loss stop the service, and onDestroy removes the
 * overlay windows and releases audio focus, the EventBus registration and the adapter's time tick.
 */
package com.drasalia.weather.radar.widget.service;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.BaseApplication;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.adapter.LockScreenPagerAdapter;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.AppLinks;
import com.drasalia.weather.radar.widget.helpers.AutoStartUtils;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.LocationHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.request.CurrentLocationRequest;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.WeatherRequest;
import com.drasalia.weather.radar.widget.weather.callback.LockScreenCloseCallback;
import com.drasalia.weather.radar.widget.weather.callback.LockScreenViewCallback;
import com.drasalia.weather.radar.widget.weather.indicator.CirclePageIndicatorLockScreen;
import com.drasalia.weather.radar.widget.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for its own network requests, its pager adapter and the adapter's view
 * callbacks, so every result and button press comes back into this one service instance.
 */
public class LockScreenService extends Service implements Response.ErrorListener, LockScreenPagerAdapter.LockScreenListener,
        RequestListener, LockScreenViewCallback, LockScreenCloseCallback {

    private WindowManager windowManager;
    private View rootView;
    private SwipeLayout swipeLayout;
    private Context context;
    private AudioManager audioManager;
    /**
     * Zero-size view added as its own overlay window before rootView, and removed before it in
     * onDestroy.
     */
    private View touchBlocker;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private LinearLayout preparingLayout;

    private CirclePageIndicatorLockScreen indicator;

    private SwipeRefreshLayout refreshLayout;
    private LockScreenPagerAdapter adapter;
    private ViewPager viewPager;
    private KenBurnsView background;
    private LocationHelper locationHelper;
    /**
     * Starts as an empty Address so reads before the first load do not hit null; it is replaced by
     * the first saved address, by EventBus address changes and by current-location responses.
     */
    private Address currentAddress = new Address();
    private ImageView darkBackground;
    /**
     * Last weather loaded from cache or network; null means nothing has been shown yet, which the
     * error callbacks use to decide whether to stop the service.
     */
    private WeatherEntity weatherEntity;
    /**
     * SharedPreference counter recording that the overlay settings screen was already opened; it
     * is only ever set to 1.
     */
    private final String overlayPermissionKey = "FLAG_GRANT_OVERLAY_PERMISSION";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here means getString calls in this service resolve through
        // whatever locale LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @SuppressLint({"InflateParams", "InlinedApi", "CheckResult"})
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // With the lock screen turned off the service stops before registering or touching
        // windows; onDestroy then skips window removal because rootView and windowManager are
        // still null.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            stopSelf();
            return;
        }
        // Paired with the unregister in onDestroy; address change events reach onMessageEvent on
        // the main thread.
        EventBus.getDefault().register(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        locationHelper = new LocationHelper(context);
        touchBlocker = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // Inflated without a parent because it becomes the root of its own window in
        // addOverlayViews.
        rootView = inflater.inflate(R.layout.view_lock_screen, null);
        // A true result means both overlay windows were already added, so initViews works on an
        // attached rootView.
        if (ensureOverlayPermission()) {
            initViews();
            requestAudioFocus();
            // Reading the cache runs on an io thread and the handlers run on the main thread
            // because they touch views; the stream emits true for cached weather, false when a
            // network fetch is needed, or an error when no address exists.
            Observable.create(emitter -> loadWeatherData(emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onWeatherLoaded(result)
                            , error -> onWeatherLoadFailed(error));
        } else {
            // Without the permission nothing is drawn; the settings screen may have been opened
            // for the user.
            stopSelf();
        }
    }

    /**
     * Uses only the first saved address. For example, a current-location entry with no geometry
     * yet emits false, and onWeatherLoaded then starts a location request; the finally block
     * completes the emitter on every path, including the early returns.
     */
    private void loadWeatherData(ObservableEmitter emitter) {
        try {
            List<Address> addresses = ApplicationModules.getAddressList(context);
            if (addresses == null || addresses.isEmpty()) {
                emitter.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
            } else {
                currentAddress = addresses.get(0);
                if (currentAddress == null) {
                    emitter.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                } else {
                    // The current location has not been resolved yet
                    if (currentAddress.isCurrentAddress && currentAddress.getGeometry() == null) {
                        emitter.onNext(false);
                        return;
                    }
                    // The cache is keyed by the address id; a missing entry emits false so the
                    // network refresh runs.
                    weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(currentAddress));
                    if (weatherEntity == null) {
                        emitter.onNext(false);
                        return;
                    }
                    // showWeather takes the pager's address text from the entity, so it is copied
                    // on here.
                    weatherEntity.setAddressFormatted(currentAddress.getFormatted_address());
                    emitter.onNext(true);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        } finally {
            emitter.onComplete();
        }
    }

    /**
     * Runs on the main thread with the Boolean from loadWeatherData; true means weatherEntity was
     * filled by the loader.
     */
    private void onWeatherLoaded(Object result) {
        DebugLog.loge("");
        if ((boolean) result) {
            showWeather(weatherEntity);
        } else {
            // Repeats the loader's check to choose between locating the device and fetching
            // weather; the location result arrives in onSuccess as CURRENT_LOCATION_IP, which then
            // calls refreshWeather.
            if (currentAddress.isCurrentAddress && currentAddress.getGeometry() == null) {
                new CurrentLocationRequest(this).request(context);
            } else {
                // Passing null skips the 15-minute freshness check, so a request is sent whenever
                // the address has coordinates.
                refreshWeather(null);
            }
        }
    }

    /**
     * Reached when no address exists or the loader threw; the lock screen closes instead of
     * showing an empty screen.
     */
    private void onWeatherLoadFailed(Throwable error) {
        DebugLog.loge(error.getMessage());
        stopSelf();
    }

    /**
     * The default of 0 covers the case where the counter was never written.
     */
    private boolean isOverlayPermissionRequested() {
        int count = SharedPreference.getInt(context, overlayPermissionKey, 0);
        return count >= 1;
    }

    /**
     * Returns true only after the overlay windows are added. On API 23 and later without the
     * permission, the first call opens the system settings screen and records it; a later call
     * with the permission still missing turns the lock screen preference off and sends the unlock
     * broadcast instead. Below API 23 no runtime check is made here.
     */
    public boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                // Permission was already asked for once: turn the lock screen off instead of asking again
                if (isOverlayPermissionRequested()) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (!AutoStartUtils.isAutoStartEnabled(context))
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    // Same broadcast action that onViewToggle sends when the done button closes
                    // the lock screen.
                    sendBroadcast(new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));
                    return false;
                }
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // A service context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Written before the user decides, so the next start with the permission still
                // missing takes the disable branch above.
                SharedPreference.setInt(context, overlayPermissionKey, 1);
                return false;
            }
            addOverlayViews();
            return true;
        }
        addOverlayViews();
        return true;
    }


    /**
     * Adds two windows in order: the 0x0 touch blocker, which neither takes focus nor holds
     * touches outside itself, then rootView filling the screen. From API 26, apps must use
     * TYPE_APPLICATION_OVERLAY for such windows, hence the version checks. Any exception from
     * addView is printed and absorbed.
     */
    public void addOverlayViews() {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            DebugLog.loge("");
            try {
                int windowType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, windowType,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                assert windowManager != null;
                windowManager.addView(touchBlocker, params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                // Flags of 0 make this window focusable and touch modal, so it takes input across
                // the whole screen above other apps.
                WindowManager.LayoutParams rootParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType, 0, PixelFormat.TRANSLUCENT);
                windowManager.addView(rootView, rootParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener is kept in a field so onDestroy can abandon focus with the same instance.
     */
    public void requestAudioFocus() {
        audioFocusListener =
                (focusChange) -> onAudioFocusChanged(focusChange);
        audioManager.requestAudioFocus(audioFocusListener, 0, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Only a transient loss acts; a duckable loss is just logged and every other change is
     * ignored.
     */
    private void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The audio mode is read 100 ms after a transient loss, on a separate thread. Only
                // ringtone and in-call modes close the screen.
                // Shut down at once: the delayed check still runs, and then the thread ends.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> checkAudioModeAndStop(), 100, TimeUnit.MILLISECONDS);
                executor.shutdown();
                break;

            default:
                break;
        }
    }

    // Closes the lock screen when the phone rings or a call is active
    private void checkAudioModeAndStop() {
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                // Any other mode leaves the lock screen showing.
                stopSelf();
        }
    }

    /**
     * On API 26 and later the service is put in the foreground on every start command; the default
     * return value of the superclass is kept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the ongoing notification on the weather_lock_screen channel and creates that channel
     * first; creating a channel whose id already exists does not add a second one. startForeground
     * requires a nonzero notification id.
     */
    private void startForegroundNotification() {
        Notification.Builder notificationBuilder = new Notification.Builder(this, "weather_lock_screen");
        notificationBuilder.setOngoing(true)
                .setContentTitle(getString(com.utility.R.string.app_name))
                .setContentText(getString(R.string.txt_lock_screen))
                .setSmallIcon(R.drawable.ic_lock)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setTicker("weather_lock_screen");
        NotificationChannel mChannel = new NotificationChannel("weather_lock_screen",
                "Lock Screen Service", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("Lock Screen Service");

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        assert mNotificationManager != null;
        mNotificationManager.createNotificationChannel(mChannel);

        Notification notification = notificationBuilder.build();
        startForeground(1338, notification);
    }

    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    private void initViews() {
        // Used to turn dp into pixels: the indicator radius of 5 becomes 15 px at density 3.
        float density = this.getResources().getDisplayMetrics().density;
        swipeLayout = rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = rootView.findViewById(R.id.viewpager_lock_screen);
        background = rootView.findViewById(R.id.iv_bg_lock_screen);
        indicator = rootView.findViewById(R.id.indicator_lock);
        darkBackground = rootView.findViewById(R.id.iv_dark_background);
        preparingLayout = rootView.findViewById(R.id.ll_preparing_data);
        // The preparing view stays visible until showWeather has data to show.
        preparingLayout.setVisibility(View.VISIBLE);
        indicator.setRadius(5 * density);
        // Pull-to-refresh is disabled as a gesture, but the listener stays set and refreshWeather
        // still clears the spinner.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(() -> reloadWeather());
        // Consuming every touch keeps the page indicator display-only.
        indicator.setOnTouchListener((view, motionEvent) -> true);
        // Page 0 is shown first, so the left edge is the initial drag edge; updateSwipeForPage
        // changes it later.
        setLeftSwipe();
        updateDarkBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Draws behind the navigation bar and hides it, with sticky immersive mode bringing it
            // back only briefly after an edge swipe.
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Swiping the layout fully open is the unlock gesture and ends the service.
                onReset();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // A cancelled swipe restores the pager to full opacity.
                viewPager.setAlpha(1f);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager over 300 px of drag: offset 0 gives alpha 1, offset 150 either
                // way gives 0.5, offset 300 gives 0.
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }
        });
    }

    private void reloadWeather() {
        // Passing the current entity keeps the 15-minute freshness check active for manual
        // refreshes.
        refreshWeather(weatherEntity);
    }

    public void updateDarkBackground() {
        // Defaults to off when the preference was never written.
        boolean enableDarkSetting = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!enableDarkSetting) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets img_background be pulled out from the left edge only; used while page 0 is selected.
     */
    private void setLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of setLeftSwipe for the right edge, used while page 1 is selected.
     */
    private void setRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void onShow() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            // Asks the swipe layout's parents not to intercept the current touch sequence while
            // the adapter shows its content.
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateSwipeForPage() {
        // Only pages 0 and 1 change the drag edge; any other page keeps the previous setting.
        if (viewPager.getCurrentItem() == 0) {
            setLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            setRightSwipe();
        }
    }

    /**
     * Does nothing unless the address has coordinates. Given an entity updated 10 minutes ago,
     * update is 600000 ms, below 900000, so only the spinner is cleared; at 20 minutes, or with a
     * null entity, a request is sent and its result arrives in onSuccess, onFailure or
     * onErrorResponse.
     */
    private void refreshWeather(WeatherEntity weatherEntity) {
        if (currentAddress != null && currentAddress.getGeometry() != null && currentAddress.getGeometry().getLocation() != null) {
            double lat = currentAddress.getGeometry().getLocation().getLat();
            double lng = currentAddress.getGeometry().getLocation().getLng();
            long update = 0;
            if (weatherEntity != null) {
                update = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
            }
            // Data younger than 15 minutes is not requested again
            if (weatherEntity != null && update < 15 * 60 * 1000) {
                refreshLayout.setRefreshing(false);
            } else {
                new WeatherRequest(RequestType.WEATHER_REQUEST, this)
                        .requestWeather(lat, lng, 0);
            }
        }
    }

    /**
     * The adapter is created once, with the first weather and address; later calls only pass new
     * weather to refresh. The background image is chosen from the current conditions icon.
     */
    private void showWeather(WeatherEntity weather) {
        if (weather != null) {
            preparingLayout.setVisibility(View.GONE);
            background.setImageResource(WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));
            String address = weather.getAddressFormatted();
            if (adapter == null) {
                adapter = new LockScreenPagerAdapter(this, weather, address, this, this, this, locationHelper, viewPager);
                viewPager.setAdapter(adapter);
                indicator.setViewPager(viewPager);
            }
        } else {
            if (adapter == null) {
                // With no weather the adapter is still created, with null data, so the pager and
                // indicator exist.
                adapter = new LockScreenPagerAdapter(this, null, null, this, this, this, locationHelper, viewPager);
                viewPager.setAdapter(adapter);
                indicator.setViewPager(viewPager);
            }
        }
        adapter.refresh(weather);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the swipe direction in step with the selected page.
                updateSwipeForPage();
            }
        });
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // Acts only on address changes while current location is enabled, and only updates the
        // adapter's address text; weather is not fetched again here.
        if (event == Event.CURRENT_ADDRESS_CHANGED && WeatherUtils.isCurrentLocationEnabled(context)) {
            Address address = ApplicationModules.getCurrentAddress(context);
            if (address != null) {
                currentAddress = address;
                if (adapter != null)
                    adapter.setAddress(currentAddress.getFormatted_address());
            }
        }
    }

    @Override
    public void onViewToggle(View view, boolean show) {
        // Handles the adapter's buttons by view id; each branch that stops the service also calls
        // onDestroy directly so the overlay disappears at once.
        switch (view.getId()) {
            case R.id.tvDoneLock:
                // The done button closes the screen only when the lock screen preference has been
                // turned off.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));
                }
                break;
            case R.id.iv_camera_lock:
                // Depending on WeatherUtils.isAppPackage, either the launch intent for that
                // package is started, or MainActivity is started in a cleared task when no
                // activity of this application is visible.
                if (!WeatherUtils.isAppPackage(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps")) {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isActivityVisible()) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.openMarketPage(context);
                break;
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("LockScreenService destroy");
        EventBus.getDefault().unregister(this);
        // onDestroy is also called directly after stopSelf, so it can run more than once.
        // removeView throws if the view is no longer attached, and the catch absorbs that. The
        // touch blocker goes first, as it was added first.
        try {
            if (rootView != null && windowManager != null) {
                windowManager.removeView(touchBlocker);
                windowManager.removeView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener is null when the overlay was never shown, as requestAudioFocus never ran.
        if (audioFocusListener != null) audioManager.abandonAudioFocus(audioFocusListener);
        // The adapter's time tick is unregistered only if the adapter was ever created.
        if (adapter != null) adapter.unregisterTimeTick();
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType requestType, String response, String message) {
        DebugLog.loge(requestType);
        // A weather response is parsed and saved on an io thread, then shown on the main thread.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            refreshLayout.setRefreshing(false);
            Observable.create(emitter -> fetchWeather(response, emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onWeatherUpdated(result)
                            , error -> onWeatherUpdateFailed(error));
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // The location request stores the resolved address, which is read back here; with no
            // cached weather yet, weatherEntity is null and refreshWeather always sends a request.
            currentAddress = ApplicationModules.getCurrentAddress(context);
            refreshWeather(weatherEntity);
        }
    }

    private void fetchWeather(String response, ObservableEmitter emitter) {
        try {
            WeatherEntity weather = WeatherUtils.parseWeather(response);
            if (weather != null) {
                // This timestamp is what refreshWeather compares against its 15-minute limit.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (currentAddress != null) {
                    weather.setAddressFormatted(currentAddress.getFormatted_address());
                    // Saved under the same address id that loadWeatherData reads, so the next lock
                    // screen start can use the cache.
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(currentAddress), weather);
                }
            }
            emitter.onNext(weather);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private void onWeatherUpdated(Object result) {
        // New weather replaces weatherEntity and is shown; the service stops only if there was
        // never anything to show.
        if (result != null)
            showWeather(weatherEntity = (WeatherEntity) result);
        else
            if (weatherEntity == null) stopSelf();
    }

    private void onWeatherUpdateFailed(Throwable error) {
        // Existing weather stays on screen when only the update failed.
        if (weatherEntity == null) stopSelf();
        DebugLog.loge(error.getMessage());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley-level failure: with older weather on screen the adapter only hides its rate
        // button; without any the service stops.
        refreshLayout.setRefreshing(false);
        if (weatherEntity == null) stopSelf();
        else if (adapter != null) adapter.hideRateButton();
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMessage) {
        DebugLog.loge(requestType);
        // Same handling as onErrorResponse for failures reported through the request listener.
        refreshLayout.setRefreshing(false);
        if (weatherEntity == null) stopSelf();
        else if (adapter != null) adapter.hideRateButton();
    }

    @Override
    public void onHide() {
        // Adapter callback: stops the pager's parents from intercepting the current touch
        // sequence.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onReset() {
        // Also reached when the swipe layout opens fully; onDestroy is called directly so the
        // overlay goes away at once.
        stopSelf();
        onDestroy();
    }
}
