/*
 * Tests the lock screen through its two services, one started when the feature is switched on and
 * one started on screen events to draw the weather overlay as a window. Screen-on and screen-off
 * broadcasts start that service, and the service() helper then creates it the way the system
 * would. overlay() and windows() read the window manager's view list to check what is shown. The
 * feature's on/off state is checked through the stored "KEY_LOCK_SCREEN" preference.
 */
package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.service.LockScreenService;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;

import com.google.gson.Gson;
import com.utility.SharedPreference;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The lock screen: turning it on and off (J15) and the weather overlay on screen events (J16). */
@RunWith(RobolectricTestRunner.class)
public class LockScreenJobsTest {
    /**
     * The shared Application, used for broadcasts, preferences and the started and stopped service
     * queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** J15 from the home lock icon: on after the overlay permission, shown on screen-off, unlocked, off again. */
    @Test
    public void lockIconTurnsItOnTheOverlayShowsTheFirstCityAndUnlocksThenOffStopsBoth() throws Exception {
        Activity main = AppDriver.home();
        AppDriver.click(main, "ll_lock_home");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The lock icon first asks for the overlay permission, under request code 1102.
        assertEquals(1102, request.requestCode);
        // The permission is granted before the result is delivered, so the app's check on return
        // finds it granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppDriver.run(1000);
        assertTrue(lockOn());
        assertEquals(app.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_lock_home, icon(main));
        assertTrue(((ToggleButton) main.findViewById(id("tg_lock_screen"))).isChecked());
        ServiceController<ServiceLockScreen> keeper = service(ServiceLockScreen.class);
        assertNotNull(keeper);

        // The window count taken before screen-off is compared after unlocking, so that no
        // lock-screen window is left behind.
        int windows = windows().size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.run(1000);
        ServiceController<LockScreenService> lock = service(LockScreenService.class);
        View overlay = overlay();
        assertEquals(text(main.findViewById(id("tvTitle")), null), text(overlay, "tv_address_lock"));
        assertEquals(text(main.findViewById(id("tvTemperature")), null), text(overlay, "tv_temperature_lock"));

        // Dragging across the unlock bar removes the overlay, and the service stops itself.
        slide(overlay.findViewById(id("iv_unlock")));
        assertNull(overlay());
        assertEquals("no window of the lock screen stays", windows, windows().size());
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());

        AppDriver.click(main, "ll_lock_home");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(1000);
        assertFalse(lockOn());
        assertEquals(R.drawable.ic_unlock_home, icon(main));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the first service by hand lets the final screen-off show that nothing starts
        // the overlay any more.
        keeper.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.run(1000);
        assertNull(service(LockScreenService.class));
    }

    /** J16: on from the first-run toggle; both pages show the first city's weather; share, rate, and its settings turn it off. */
    @Test
    public void overlayShowsBothPagesSharesRatesAndItsSettingsTurnItOff() throws Exception {
        AppDriver.startGateway();
        // launch() opens the first-run settings screen. Its lock toggle goes through the same
        // overlay-permission request, and tvDone leads on to the home screen.
        Activity settings = AppDriver.launch();
        AppDriver.click(settings, "tgLock_settings");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppDriver.click(settings, "tvDone");
        Activity main = AppDriver.next(settings);
        // The longer wait covers the first weather load on a fresh launch.
        AppDriver.run(5000);
        assertNotNull(service(ServiceLockScreen.class));

        View overlay = screenOn();
        // The clock must read as two digits, a colon and two digits. The date must be a
        // three-letter word, a day of one or two digits, a comma and a four-digit year.
        assertTrue(text(overlay, "tv_time_hour_lock").matches("\\d\\d:\\d\\d"));
        assertTrue(text(overlay, "tv_time_day_lock").matches("\\w{3} \\d{1,2}, \\d{4}"));
        for (String[] same : new String[][]{{"tvSummary", "tv_summary_lock"}, {"tvTemperature", "tv_temperature_lock"},
                {"tvMaxTemperature", "tv_temperature_max_lock"}, {"tvMinTemperature", "tv_temperature_min_lock"},
                {"tv_rain_probability", "tv_wind_speed"}, {"tvTitle", "tv_name_lock"}, {"tvTemperature", "tv_temperature_lock_details"}}) {
            // Each pair is a home view id and an overlay view id that must show the same text. The
            // overlay id is the failure message.
            assertEquals(same[1], text(main.findViewById(id(same[0])), null), text(overlay, same[1]));
        }
        assertTrue(text(overlay, "tvPressure").matches("\\d+ mbar"));
        assertTrue(((RecyclerView) overlay.findViewById(id("rv_hour_weather"))).getChildCount() > 0);
        assertTrue(((RecyclerView) overlay.findViewById(id("rv_day_lock_details"))).getChildCount() > 0);

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new android.content.pm.ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        // Registers one activity for plain-text ACTION_SEND, so the share button has a target to
        // put in the chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        overlay.findViewById(id("iv_share_details_lock")).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("com.twitter.android", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        // Starting the share removes the overlay, so the next step calls screenOn() again to show
        // it.
        assertNull(overlay());

        screenOn().findViewById(id("iv_rate_details_lock")).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("market://details?id="));

        screenOn().findViewById(id("iv_setting_lock")).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id("tg_notifi_screen_menu")).performClick();
        dialog.findViewById(id("tg_lock_screen_menu")).performClick();
        // The dialog's first toggle stores the daily-notification key as the string "true". The
        // second one turns the lock screen off when Done is pressed.
        dialog.findViewById(id("tvDoneLock")).performClick();
        AppDriver.run(1000);
        assertFalse(lockOn());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(overlay());
        assertEquals(R.drawable.ic_unlock_home, icon(main));
        assertFalse(((ToggleButton) main.findViewById(id("tg_lock_screen"))).isChecked());
    }

    /** S10, S27: a network result after a stale cache reaches both shown pages, and is then kept as loaded. */
    @Test
    public void laterNetworkResultReachesTheShownPages() throws Exception {
        Activity main = AppDriver.home();
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver.click(main, "ll_lock_home");
        assertNotNull(service(ServiceLockScreen.class));
        // The cache is keyed by the first saved address's id.
        String key = ApplicationModules.getAddressId(ApplicationModules.getAddressList(app).get(0));
        WeatherEntity old = ApplicationModules.getInstants().getWeatherData(app, key);
        // The cached temperature is raised by 20 and its update time is moved one hour back.
        ReflectionHelpers.setField(old.getCurrently(), "temperature", old.getCurrently().getTemperature() + 20);
        old.setUpdatedTime(System.currentTimeMillis() - 3600000);
        // as stored an hour ago (saveWeatherData stamps the present time)
        String store = ReflectionHelpers.getStaticField(ApplicationModules.class, "WEATHER_DATA");
        JSONObject all = new JSONObject(SharedPreference.getString(app, store, "{}"));
        // The entry is written straight into the stored JSON under the same key, so the service
        // reads this stale copy.
        SharedPreference.setString(app, store, all.put(key, new Gson().toJson(old)).toString());

        View overlay = screenOn();
        String now = text(main.findViewById(id("tvTemperature")), null);
        // The overlay shows the cached value. For example, if home shows 12, the overlay shows 32.
        assertEquals(String.valueOf(Integer.parseInt(now) + 20), text(overlay, "tv_temperature_lock"));
        // the service keeps the pull gesture disabled, so its refresh listener is called as a pull would
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(overlay.findViewById(id("swipe_refresh_lock_screen")), "mListener");
        pull.onRefresh();
        AppDriver.run(3000);
        // After the refresh, both overlay views match the home temperature again.
        assertEquals(now, text(overlay, "tv_temperature_lock"));
        assertEquals(now, text(overlay, "tv_temperature_lock_details"));

        // offline now: data loaded within 15 minutes is kept without a request, so the rate button stays
        String port = System.getProperty("http.proxyPort");
        // Port 1 as proxy makes any network request fail, so a request here would show as a
        // failure.
        System.setProperty("http.proxyPort", "1");
        try {
            pull.onRefresh();
            AppDriver.run(3000);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(View.VISIBLE, overlay.findViewById(id("iv_rate_details_lock")).getVisibility());
        // The same window is still shown, so the refresh neither closed nor rebuilt the overlay.
        assertEquals(overlay, overlay());
    }

    /** J15 from the drawer; its checked mistake: a denied overlay permission saves nothing and the toggle reverts. */
    @Test
    public void drawerToggleRevertsWhenDeniedTurnsOnWhenGrantedAndOffAfterConfirmation() throws Exception {
        Activity main = AppDriver.home();
        ToggleButton toggle = main.findViewById(id("tg_lock_screen"));
        toggle.performClick();
        // The overlay-permission screen returns RESULT_CANCELED while the permission is still not
        // granted.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppDriver.run(1000);
        assertFalse(lockOn());
        assertFalse(toggle.isChecked());
        assertNull(service(ServiceLockScreen.class));

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission already granted, the toggle turns the feature on directly, without a
        // permission request.
        toggle.performClick();
        AppDriver.run(1000);
        assertTrue(lockOn());
        assertEquals(R.drawable.ic_lock_home, icon(main));
        assertNotNull(service(ServiceLockScreen.class));

        toggle.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(1000);
        assertFalse(lockOn());
        assertEquals(R.drawable.ic_unlock_home, icon(main));
    }

    /** J16's checked mistake: with the lock screen on but no stored address, a screen event starts no overlay. */
    @Test
    public void noStoredAddressStartsNoLockScreen() throws Exception {
        // The flag is set directly, and no home screen runs, so no address is ever stored.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // The boot broadcast is sent first, so whatever the app does on boot runs before the
        // screen event.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.run(1000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppDriver.run(1000);
        assertNull(service(LockScreenService.class));
    }

    private boolean lockOn() {
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app);
    }

    /** Creates the started service of this type as Android would; null when none was started. */
    private <T extends Service> ServiceController<T> service(Class<T> type) throws Exception {
        // Intents for other services are used up while searching. After the matching service is
        // created and started, 3000 ms are run so its asynchronous work is done.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                AppDriver.run(3000);
                return service;
            }
        }
        return null;
    }

    /**
     * Fails unless the screen-on broadcast started the overlay service. Returns the overlay
     * window, or null when that service showed none.
     */
    private View screenOn() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppDriver.run(1000);
        assertNotNull(service(LockScreenService.class));
        return overlay();
    }

    /** The lock screen's window, if shown. */
    private View overlay() {
        for (View view : windows()) {
            // A window counts as the lock screen when it contains the lock screen's view pager.
            if (view.findViewById(id("viewpager_lock_screen")) != null) {
                return view;
            }
        }
        return null;
    }

    private List<View> windows() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Reads the list of views that Robolectric's window manager shadow records as added and
        // not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    private static int icon(Activity main) {
        // Compares icons by the resource id the drawable was created from, since the drawables
        // themselves are not compared.
        return shadowOf(((ImageView) main.findViewById(id("iv_lock_home"))).getDrawable()).getCreatedFromResId();
    }

    private static String text(View view, String idName) {
        // A null id name reads the given view itself, so home views can be passed in directly.
        return String.valueOf(((TextView) (idName == null ? view : view.findViewById(id(idName)))).getText());
    }

    private static void slide(View bar) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // The drag runs along the vertical middle, from x = 1 to the bar's full width, in steps
        // 100 ms apart. For example, a 300 px bar is dragged from 1 to 300.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        AppDriver.run(1000);
    }

    private static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
