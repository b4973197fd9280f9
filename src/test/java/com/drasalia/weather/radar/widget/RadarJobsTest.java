/*
 * Checks the radar screen and the radar preview on each weather page by recording every page URL
 * and javascript: string the app loads into a WebView. The MapPage shadow replaces WebView for the
 * whole class and keeps those strings per WebView in order; loads and last read them back, so the
 * assertions compare exact URLs and script calls. home() adds two cities after the current
 * location before finishing the first-run screen, which gives three addresses and their pages.
 * show moves the pager forward one page at a time, and page() finds the visible page's view. Layer
 * picks, address stepping, unit changes and offline clicks are then checked through those recorded
 * loads, toasts and activity results.
 */
package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.radar.widget.activities.MyLocationActivity;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.fragments.WeatherHomeFragment;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.models.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The radar screen and the page's radar preview: the URL and the JavaScript the app hands to the map page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarJobsTest.MapPage.class)
public class RadarJobsTest {

    /** J11: the radar opens on the page's city, sends the chosen layer, steps through the addresses and returns. */
    @Test
    public void radarOpensOnThePagesCitySendsTheChosenLayerAndWraps() throws Exception {
        Activity main = home();
        // Page 3 is Tokyo's, as the coordinates in the first map URL show; its radar button starts
        // the radar for a result with request code 888.
        show(main, 3);
        page(main).findViewById(id("btn_radar_address")).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(888, request.requestCode);
        Activity radar = AppDriver.start(request.intent);
        AppDriver.run(2000);
        WebView map = radar.findViewById(id("web_view_radar"));
        // The first load is the page URL with the city's coordinates and the wind overlay; a
        // setView script for the same coordinates must follow it.
        assertEquals("https://embed.windy.com/embed2.html?lat=35.6762&lng=139.6503&overlay=wind", loads(map).get(0));
        assertTrue(loads(map).contains("javascript:W.maps.setView([35.6762,139.6503])"));
        assertTrue(AppDriver.texts(radar).containsAll(Arrays.asList("Tokyo, Japan", "Wind")));

        AppDriver.click(radar, "iv_drop_menu");
        assertTrue(AppDriver.texts(radar).containsAll(Arrays.asList(
                "Wind", "Rain, snow", "Temperature", "Clouds", "Humidity", "Pressure", "Waves", "Currents")));
        // Pressure sends one script that sets the unit. Rain and snow sends two scripts, the
        // overlay and then its unit, and stores RAIN_SNOW as the radar type.
        pick(radar, "Pressure");
        assertEquals("javascript:W.overlays.pressure.setMetric('mbar')", last(map, 1).get(0));
        AppDriver.click(radar, "iv_drop_menu");
        pick(radar, "Rain, snow");
        assertEquals("RAIN_SNOW", PreferenceHelper.getRadarType(radar));
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'rain')", "javascript:W.overlays.rain.setMetric('mm')"), last(map, 2));

        // Next from Tokyo, the last address, wraps to New York, and the chosen layer is sent again
        // after the new view: three scripts in that order.
        AppDriver.click(radar, "iv_next_radar");
        assertTrue(AppDriver.texts(radar).contains("New York,United States"));
        assertEquals(Arrays.asList("javascript:W.maps.setView([40.7128,-74.006])", "javascript:W.store.set('overlay', 'rain')",
                "javascript:W.overlays.rain.setMetric('mm')"), last(map, 3));
        // Previous from New York wraps back to Tokyo, and a second previous reaches Paris, which
        // the forecast button hands back.
        AppDriver.click(radar, "iv_previous_radar");
        assertTrue(AppDriver.texts(radar).contains("Tokyo, Japan"));
        AppDriver.click(radar, "iv_previous_radar");
        AppDriver.click(radar, "fab_weather_forecast");
        // The radar's result code and intent are passed to the home activity by hand, then the
        // home title must show Paris.
        shadowOf(main).receiveResult(request.intent, shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        AppDriver.run(1000);
        assertEquals("Paris, France", ((TextView) main.findViewById(id("tvTitle"))).getText().toString());
    }

    /** J11: from the home drawer; offline the buttons only toast; the radar drawer re-sends a unit and its rows reach the screen. */
    @Test
    public void radarDrawerRowsReachTheScreenAndOfflineButtonsToast() throws Exception {
        Activity main = home();
        // The drawer entry also starts the radar for a result; that intent is started as the radar
        // activity.
        AppDriver.click(main, "llWeatherRadar");
        Activity radar = AppDriver.start(shadowOf(main).getNextStartedActivityForResult().intent);
        WebView map = radar.findViewById(id("web_view_radar"));
        ConnectivityManager connectivity = radar.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network, each button must only toast. ShadowToast is reset before each
        // click, so the latest toast comes from that click, and afterwards the radar is still
        // open, the menu is closed and the address has not changed.
        network.setActiveNetworkInfo(null);
        for (String button : new String[]{"iv_drop_menu", "iv_next_radar", "fab_weather_forecast"}) {
            ShadowToast.reset();
            AppDriver.click(radar, button);
            assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(radar.isFinishing());
        assertFalse(AppDriver.texts(radar).contains("Rain, snow"));
        assertTrue(AppDriver.texts(radar).contains("New York,United States"));
        // Puts the NetworkInfo captured before back, so the later clicks run online.
        network.setActiveNetworkInfo(online);

        AppDriver.click(radar, "btn_menu_radar");
        AppDriver.click(radar, "ll_unit_settings");
        Dialog units = ShadowDialog.getLatestDialog();
        // The distance row opens a list dialog and its first item is clicked; after Done, the
        // radar must send the wind unit again, now in mph.
        units.findViewById(id("rl_distance_format")).performClick();
        AppDriver.run(500);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        units.findViewById(id("btn_done")).performClick();
        AppDriver.run(1000);
        assertEquals("javascript:W.overlays.wind.setMetric('mph')", last(map, 1).get(0));

        AppDriver.click(radar, "llLocation");
        ShadowActivity.IntentForResult manage = shadowOf(radar).getNextStartedActivityForResult();
        // The location entry starts MyLocationActivity for a result with request code 110.
        assertEquals(110, manage.requestCode);
        assertEquals(MyLocationActivity.class.getName(), manage.intent.getComponent().getClassName());
        AppDriver.click(radar, "iv_next_radar");
        // The home entry finishes the radar, and its result carries the New York address name.
        AppDriver.click(radar, "llHome");
        assertTrue(radar.isFinishing());
        assertEquals("New York,United States", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    /** J12: after the first weather load the page's preview loads the map at the page's place, and goes with the page. */
    @Test
    public void thePagesPreviewLoadsItsPlaceAndIsTornDownWithThePage() throws Exception {
        Activity main = home();
        WebView preview = page(main).findViewById(id("web_radar_address"));
        // After the first weather load, the preview on the first page loads the page URL at New
        // York without an overlay parameter, then sets the wind overlay by script.
        assertEquals("https://embed.windy.com/embed2.html?lat=40.7128&lng=-74.006", loads(preview).get(0));
        assertTrue(loads(preview).contains("javascript:W.store.set('overlay', 'wind')"));
        show(main, 3);
        // Moving on to page 3 must destroy the first page's preview WebView.
        assertTrue(shadowOf(preview).wasDestroyCalled());
    }

    /** The map page stand-in: keeps what the app hands to each WebView; a page URL loads and finishes, a script does not. */
    @Implements(WebView.class)
    public static class MapPage extends ShadowWebView {
        /**
         * One list per shadow, and so per WebView, in the order the app loaded them.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Page URLs get successful load callbacks, so the app sees the page finish;
            // javascript: strings get no page-load callbacks. Both are still passed on to the
            // normal shadow.
            if (url.startsWith("https:")) {
                performSuccessfulPageLoadClientCallbacks();
            } else {
                performNoPageLoadClientCallbacks();
            }
            super.loadUrl(url);
        }
    }

    private static List<String> loads(WebView view) {
        // Only valid because the class config installs MapPage as the WebView shadow.
        return ((MapPage) Shadow.extract(view)).urls;
    }

    private static List<String> last(WebView view, int count) {
        List<String> urls = loads(view);
        // A view over the live list: it must be read before any further load, and it throws when
        // fewer than count strings were recorded.
        return urls.subList(urls.size() - count, urls.size());
    }

    /** A new user with two searched cities after the current location (New York by IP). */
    private static Activity home() throws Exception {
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        // The two cities are added on the first-run screen before Done, so they follow the current
        // location in the address order.
        Preference.addAddress(settings, city("Paris, France", 48.8566, 2.3522));
        Preference.addAddress(settings, city("Tokyo, Japan", 35.6762, 139.6503));
        AppDriver.click(settings, "tvDone");
        Activity main = AppDriver.next(settings);
        // Waits 8000 so that the first weather load and the page previews finish.
        AppDriver.run(8000);
        return main;
    }

    private static void show(Activity main, int item) throws InterruptedException {
        ViewPager pager = main.findViewById(id("pager"));
        // Steps one page at a time and waits 3000 after each step; it does nothing when the pager
        // is already at or past the item.
        while (pager.getCurrentItem() < item) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            AppDriver.run(3000);
        }
    }

    private static View page(Activity main) {
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // The first WeatherHomeFragment with a visible user hint is the open page; null when
            // none is visible.
            if (fragment instanceof WeatherHomeFragment && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Taps the drop menu's row with the given title. */
    private static void pick(Activity radar, String title) throws InterruptedException {
        // Only the rows currently attached to the list are checked; every row whose title matches
        // is clicked on its item view.
        ViewGroup rows = radar.findViewById(id("rv_drop_menu"));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(id("tv_type_map_radar"))).getText().toString().equals(title)) {
                row.findViewById(id("view_type_radar_item")).performClick();
            }
        }
        AppDriver.run(1000);
    }

    private static Address city(String name, double latitude, double longitude) {
        // Only the name and the coordinates are set; the map URL and the address stepping use
        // nothing more.
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        return address;
    }

    private static int id(String name) {
        // Resolved through the application, so it works for any activity or page in this app.
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
