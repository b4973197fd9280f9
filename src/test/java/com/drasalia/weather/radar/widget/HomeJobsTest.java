/*
 * Each test brings up a fresh app through AppDriver, usually via home(), then acts on named views
 * and checks both the screen and the weather store. Views are found by resource name at run time,
 * page() picks the fragment of the current pager page, and stored() reads an address's cached
 * weather from ApplicationModules. age() rewrites an entry's stored update time so that a refresh
 * has something to replace. net() flips the shadow connectivity state and broadcasts the change.
 */
package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.fragments.WeatherHomeFragment;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.models.location.Location;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.SharedPreference;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs, tried as a new user would, with two stored places of different weather. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Address id under which the current location's weather is stored.
     */
    private static final String HERE = "CURRENT_ADDRESS";
    /**
     * The two stored places' formatted names double as the ids passed to stored, age and the
     * hourly store.
     */
    private static final String REYKJAVIK = "Reykjavik, Iceland";
    private static final String MIAMI = "Miami, United States";

    @Test
    public void thePagesShowEachPlaceInTurnAndWrapAround() throws Exception {
        MainActivity main = home();
        ViewPager pager = view(main, "pager");
        // Three places plus the advertisement page make four, and two edge pages that wrap round
        // bring it to six.
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(view(main, "indicatorHome").isShown());
        assertEquals("New York,United States", title(main));
        View here = page(main);
        // A new user's pages start in Fahrenheit.
        assertEquals("F", text(here, "tvTypeTemperature"));
        for (String id : new String[]{"tvDate", "tvHour", "tvSummary", "tvTemperature", "tvMinTemperature",
                "tvMaxTemperature", "tvHumidity", "tvCloudCover", "tv_uv_index", "tv_chance_of_rain", "tvDewPoint",
                "tvWillHome", "tvWind", "tv_rain_probability", "tvPrecipitation", "tvPressure", "tvSunrise",
                "tvSunset", "tv_moon_phases"}) {
            // The id is the failure message, so a failing run names the empty or hidden field.
            assertTrue(id, view(here, id).isShown() && !text(here, id).isEmpty());
        }
        // One hourly row per stored hour, and eight daily rows in both lists below.
        assertEquals(stored(main, HERE).getHourly().getData().size(), rows(here, "rvHour"));
        assertNotNull(((LineChart) view(here, "line_chart_hourly")).getData());
        assertEquals(8, rows(here, "rvDay"));
        assertEquals(8, rows(here, "rvChartDaily"));

        for (int i = 0; i < 2; i++) {
            // Page 2 is Reykjavik and page 3 is Miami; each shows its stored current temperature
            // rounded to a whole number.
            swipe(pager, 2 + i);
            String place = i == 0 ? REYKJAVIK : MIAMI;
            assertEquals(place, title(main));
            assertEquals(Math.round(stored(main, place).getCurrently().getTemperature()),
                    Long.parseLong(text(page(main), "tvTemperature")));
        }
        // The stored entry keeps the requested latitude as text and the time zone from the answer.
        assertEquals("64.1466", stored(main, REYKJAVIK).getLatitude());
        assertEquals("Atlantic/Reykjavik", stored(main, REYKJAVIK).getTimezone());

        // Settling on edge page 5 moves the pager to 1, the first place, and edge page 0 moves it
        // to 4, the advertisement page.
        swipe(pager, 4);
        swipe(pager, 5);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, 0);
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Advertisement", title(main));
    }

    @Test
    public void pullingThePageDownFetchesItsWeatherAgain() throws Exception {
        MainActivity main = home();
        // The entry is aged to give a baseline; any new fetch must stamp a later updatedTime than
        // the one returned.
        long before = age(main, HERE, 20);
        SwipeRefreshLayout spinner = pull(main);
        AppDriver.run(3000);
        // The spinner must have stopped within three seconds of the refresh call.
        assertFalse(spinner.isRefreshing());
        assertTrue(stored(main, HERE).getUpdatedTime() > before);
    }

    @Test
    public void aFailedRequestStopsTheSpinnerAndTellsTheUser() throws Exception {
        MainActivity main = home();
        age(main, HERE, 20);
        String port = System.getProperty("http.proxyPort");
        // Port 1 sends every request to a port the gateway is not on, so the refresh fails;
        // finally restores the real port for the later tests in this JVM.
        System.setProperty("http.proxyPort", "1");
        SwipeRefreshLayout spinner;
        try {
            spinner = pull(main);
            AppDriver.run(3000);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertFalse(spinner.isRefreshing());
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreDaysListsEachDayAndBackReturnsToThePages() throws Exception {
        MainActivity main = home();
        swipe(view(main, "pager"), 2);
        click(page(main), "llMoreDay");
        // Page 2 is Reykjavik; the list has one row per stored day, and the screen names the
        // place.
        assertEquals(stored(main, REYKJAVIK).getDaily().getData().size(), count(main, "lvDay"));
        assertTrue(AppDriver.texts(main).contains(REYKJAVIK));

        // Back leaves the list for the pager, still on the same place.
        back(main);
        assertTrue(view(main, "pager").isShown());
        assertEquals(REYKJAVIK, title(main));
    }

    @Test
    public void moreHoursListsEachHour() throws Exception {
        MainActivity main = home();
        click(page(main), "llMoreHour");
        assertEquals(stored(main, HERE).getHourly().getData().size(), count(main, "lvHour"));
        back(main);
        assertTrue(view(main, "pager").isShown());
    }

    @Test
    public void aDayNameOpensThatDaysHoursWhichAreKeptForLater() throws Exception {
        MainActivity main = home();
        swipe(view(main, "pager"), 2);
        // The day's time is the key under which its hours are stored.
        long dayAfterTomorrow = stored(main, REYKJAVIK).getDaily().getData().get(2).getTime();
        // A null id clicks the day name view itself.
        click(dayName(main, 2), null);
        // Twenty-four rows, one per hour of that day.
        assertEquals(24, count(main, "lvHour"));
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(main, dayAfterTomorrow, REYKJAVIK));

        back(main);
        // Offline, the same day opens from the store; day 3 was never fetched, so tapping it only
        // raises the no-network toast.
        net(main, false);
        click(dayName(main, 2), null);
        assertEquals(24, count(main, "lvHour"));

        back(main);
        // Clearing toasts first makes the last assertion see only this tap's toast.
        ShadowToast.reset();
        click(dayName(main, 3), null);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDetailLinksShowTheValuesOfThePage() throws Exception {
        MainActivity main = home();
        View here = page(main);
        click(here, "tv_detail_currently");
        // Every value shown on the page must also appear among the dialog's texts.
        assertTrue(dialogTexts().containsAll(texts(here, "tvTemperature", "tvMinTemperature", "tvMaxTemperature",
                "tvSummary", "tvWind", "tv_rain_probability")));
        click(here, "tv_detail_weather_detail");
        assertTrue(dialogTexts().containsAll(texts(here, "tvHumidity", "tv_chance_of_rain", "tvPrecipitation",
                "tvWillHome", "tvDewPoint", "tvCloudCover", "tv_uv_index", "tvPressure", "tvSunrise", "tvSunset",
                "tv_moon_phases")));
    }

    @Test
    public void offlineTheStoredWeatherShowsWithoutRatingAndOnlineReloads() throws Exception {
        MainActivity main = home();
        long before = age(main, HERE, 40);
        // Going offline by itself already raises the no-network toast.
        net(main, false);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A new main screen started offline asks about network settings, toasts again, shows the
        // stored temperature and hides the rating icon.
        Activity again = AppDriver.start(new Intent(main, MainActivity.class));
        Dialog dialog = dialog("Do you want to open the network settings?");
        assertNotNull(dialog);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(Math.round(stored(main, HERE).getCurrently().getTemperature()),
                Long.parseLong(text(page(again), "tvTemperature")));
        assertEquals(View.GONE, view(page(again), "iv_rate_home").getVisibility());

        // Coming back online dismisses that dialog and fetches again, stamping a later update time
        // than the aged one.
        net(again, true);
        AppDriver.run(3000);
        assertFalse(dialog.isShowing());
        assertTrue(stored(main, HERE).getUpdatedTime() > before);
    }

    @Test
    public void withNoPlaceTheOnlyPageIsTheAdPage() throws Exception {
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        AppDriver.click(settings, "tvDone");
        // With current location turned off and no place added, only the advertisement page is
        // left.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, settings);
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        AppDriver.run(3000);
        Activity main = screen.get();
        assertEquals(1, ((ViewPager) view(main, "pager")).getAdapter().getCount());
        assertEquals("Advertisement", title(main));
        assertTrue(view(page(main), "ll_adsview").isShown());

        // Coming back to the screen places the banner on the only page.
        screen.pause().resume();
        AppDriver.run(1000);
        // assertSame requires the very banner instance held in WeatherRegistry as the first child,
        // not just some view.
        assertSame(WeatherRegistry.topBannerAd, ((ViewGroup) view(page(main), "ll_ads_two")).getChildAt(0));
    }

    @Test
    public void aLocaleChangeRedrawsTheScreen() throws Exception {
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        AppDriver.click(settings, "tvDone");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        AppDriver.run(5000);
        MainActivity before = screen.get();
        String date = text(page(before), "tvDate");

        // The broadcast comes first, then the configuration change to French; assertNotSame proves
        // a new activity was made.
        before.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        RuntimeEnvironment.setQualifiers("fr-rFR");
        screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        AppDriver.run(3000);
        assertNotSame(before, screen.get());
        // The date text must change language while the temperature still shows.
        assertNotEquals(date, text(page(screen.get()), "tvDate"));
        assertFalse(text(page(screen.get()), "tvTemperature").isEmpty());
    }

    @Test
    public void famousCitiesAreSeededOnceAndPastDaysHoursAreDropped() throws Exception {
        MainActivity main = home();
        ApplicationModules store = ApplicationModules.getInstants();
        // After insertFamousCity with a one-city list, the restart must leave exactly one city, so
        // seeding does not run again.
        assertTrue(store.getFamousCities(main).size() > 1);
        store.insertFamousCity(main, store.getFamousCities(main).subList(0, 1));
        // Seconds, like the stored day times; 86400 seconds is one day, so one entry is
        // yesterday's and one is tomorrow's.
        long now = System.currentTimeMillis() / 1000;
        store.saveHourlyWeatherData(main, now - 86400, HERE, stored(main, HERE));
        store.saveHourlyWeatherData(main, now + 86400, HERE, stored(main, HERE));

        AppDriver.start(new Intent(main, MainActivity.class));
        AppDriver.run(2000);
        // The restart keeps the single city, drops yesterday's hours and keeps tomorrow's.
        assertEquals(1, store.getFamousCities(main).size());
        assertNull(store.getHourlyWeatherData(main, now - 86400, HERE));
        assertNotNull(store.getHourlyWeatherData(main, now + 86400, HERE));
    }

    /** First run with two places stored: Done opens the pages, the current location (New York by IP) first. */
    private static MainActivity home() throws Exception {
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        // Places are saved before Done, so the pages built after it include them.
        Preference.addAddress(settings, place(REYKJAVIK, 64.1466, -21.9426));
        Preference.addAddress(settings, place(MIAMI, 25.7617, -80.1918));
        AppDriver.click(settings, "tvDone");
        // The activity that Done started; the cast fails if it is not the main screen.
        MainActivity main = (MainActivity) AppDriver.next(settings);
        AppDriver.run(5000);
        return main;
    }

    private static Address place(String name, double latitude, double longitude) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        return address;
    }

    private static WeatherEntity stored(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /** Makes a page's stored weather the given minutes old (the store keeps each entry as JSON text). */
    private static long age(Context context, String addressId, int minutes) throws Exception {
        // One preference string holds a JSON object that maps address ids to entries, each entry
        // itself JSON text.
        String key = context.getPackageName() + "WEATHER_DATA";
        JSONObject all = new JSONObject(SharedPreference.getString(context, key, "{}"));
        // Long arithmetic: 20 minutes is 1,200,000 ms subtracted from now.
        long time = System.currentTimeMillis() - minutes * 60_000L;
        // The inner text is parsed, given the new updatedTime and serialised back; getString
        // throws if the address has no entry.
        all.put(addressId, new JSONObject(all.getString(addressId)).put("updatedTime", time).toString());
        SharedPreference.setString(context, key, all.toString());
        return time;
    }

    /** The shown page's view. */
    private static View page(Activity main) {
        for (Fragment fragment : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            // Returns the first home fragment whose user-visible hint is set, or null if there is
            // none.
            if (fragment instanceof WeatherHomeFragment && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String title(Activity main) {
        // The title is read from the whole window, outside the pages.
        return text(main.getWindow().getDecorView(), "tvTitle");
    }

    private static <T extends View> T view(Activity activity, String id) {
        return view(activity.getWindow().getDecorView(), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(View root, String id) {
        Context context = root.getContext();
        // The unchecked cast lets the caller choose the type; a mismatch fails with
        // ClassCastException where the result is used.
        return (T) root.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName()));
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private static List<String> texts(View root, String... ids) {
        List<String> texts = new ArrayList<>();
        for (String id : ids) {
            texts.add(text(root, id));
        }
        return texts;
    }

    private static int rows(View root, String id) {
        return ((RecyclerView) view(root, id)).getAdapter().getItemCount();
    }

    private static int count(Activity activity, String id) {
        return ((ListView) view(activity, id)).getAdapter().getCount();
    }

    private static View dayName(Activity main, int day) {
        // getChildAt counts the laid-out rows, which matches the day index only while the list is
        // unscrolled and the row is on screen.
        return view(((RecyclerView) view(page(main), "rvDay")).getChildAt(day), "tv_day_of_week");
    }

    private static void click(View root, String id) throws InterruptedException {
        (id == null ? root : view(root, id)).performClick();
        AppDriver.run(3000);
    }

    private static void back(Activity activity) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.run(1000);
    }

    /** Swipes to a neighbouring page and lets the pager settle. */
    private static void swipe(ViewPager pager, int page) throws InterruptedException {
        // A smooth scroll; calling computeScroll between looper steps drives the scroller forward,
        // and the last second lets the new page load.
        pager.setCurrentItem(page, true);
        for (int i = 0; i < 10; i++) {
            AppDriver.run(100);
            pager.computeScroll();
        }
        AppDriver.run(1000);
    }

    /** Pulls the shown page down; at the end of the gesture the layout calls its listener. */
    private static SwipeRefreshLayout pull(MainActivity main) throws Exception {
        SwipeRefreshLayout layout = view(page(main), "swipe_refresh_layout");
        // The private listener is read by reflection and called directly, as the end of a pull
        // gesture would call it; the spinner's state is then up to the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        return layout;
    }

    /** The connection goes away or comes back, and the system says so. */
    private static void net(Context context, boolean on) throws InterruptedException {
        // A null active network means offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast lets the app's connectivity receivers react as they would to a real
        // change.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.run(1000);
    }

    private static Dialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Searches the list's printed form, so a substring of any one text matches.
            if (dialog.isShowing() && collect(dialog.getWindow().getDecorView(), new ArrayList<>()).toString().contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    private static List<String> dialogTexts() {
        // Reads the most recently shown dialog, whether or not it is still open.
        return collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * Unlike AppDriver's walk, this one also keeps hidden and empty texts.
     */
    private static List<String> collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
