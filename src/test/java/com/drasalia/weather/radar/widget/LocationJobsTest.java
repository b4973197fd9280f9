/*
 * Drives the app's location jobs end to end under Robolectric: choosing, searching and deleting
 * saved cities, and finding the current location from an IP lookup, a GPS fix or the platform
 * Geocoder. Every test starts the gateway first and then works through screens with small helpers.
 * open() starts the city list and stores its request in a field, and back() hands the list's
 * result to the home screen with that same intent, so each open() must be followed by back(). The
 * AppDriver.run waits after each step give the asynchronous work time to finish before anything is
 * asserted.
 */
package com.drasalia.weather.radar.widget;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.fragments.WeatherHomeFragment;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.service.FetchAddressIntentService;
import com.drasalia.weather.radar.widget.service.LocationService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Locations: the city list and its search, the current location by IP and by GPS. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /**
     * Set by open() and read by back(): the city list's result has to be delivered against the
     * intent the home screen started it with.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void startGateway() throws Exception {
        // Runs before every test so that weather, geocoding and IP lookups have a local server to
        // answer them.
        AppDriver.startGateway();
    }

    /** J6: two searched cities become pages with their own weather; a deleted one loses its page. */
    @Test
    public void searchedCitiesBecomePagesAndADeletedOneLeaves() throws Exception {
        // home() waits 3000 ms so the first page has loaded before a city is picked.
        Activity main = home();
        pick(main, "Paris");
        assertEquals("Paris, France", title(main));
        String paris = weather(main);
        pick(main, "Kathmandu"); // no known city: the gateway's geocoding finds it
        assertEquals("Kathmandu, Bagmati, Nepal", title(main));
        // The pattern is a signed integer, a space and a summary, for example "-3 Light rain". The
        // failure message is the text that was read, so a mismatch shows it.
        assertTrue(paris, paris.matches("-?\\d+ .+"));
        assertNotEquals(paris, weather(main));

        Activity list = open(main);
        // Row 0 of the saved list is the first city added, so Paris is deleted and Kathmandu
        // stays.
        saved(list).getChildAt(0).findViewById(id("ivDelete")).performClick();
        confirm();
        back(main, list);
        // pageTitles skips the first and last pager pages, so only the pages in between are
        // compared.
        assertEquals(Arrays.asList("New York,United States", "Kathmandu, Bagmati, Nepal", "Advertisement"), pageTitles(main));
    }

    /** J6: a search without a match and an empty one add nothing; the chosen rows go at once. */
    @Test
    public void unmatchedAndEmptySearchesAddNothingAndChosenRowsGoTogether() throws Exception {
        // The two cities are stored before home() so the list shows them as saved rows from the
        // start.
        Preference.addAddress(RuntimeEnvironment.getApplication(), city("Rome, Italy", 41.9, 12.5));
        Preference.addAddress(RuntimeEnvironment.getApplication(), city("Cairo, Egypt", 30.0, 31.2));
        Activity main = home();
        Activity list = open(main);
        search(list, "Xyzzy");
        // An unmatched query leaves the search results with no rows.
        assertEquals(0, ((ListView) list.findViewById(id("lv_search_location"))).getCount());
        search(list, "");
        // Clearing the query brings back the two saved rows, Rome and Cairo.
        assertEquals(2, saved(list).getChildCount());

        // The first menu click selects nothing by itself. The two row clicks mark both rows, and
        // the second menu click deletes the marked rows behind a single confirmation.
        shadowOf(list).clickMenuItem(id("ivDelete"));
        saved(list).getChildAt(0).performClick();
        saved(list).getChildAt(1).performClick();
        shadowOf(list).clickMenuItem(id("ivDelete"));
        confirm();
        back(main, list);
        assertEquals(Arrays.asList("New York,United States", "Advertisement"), pageTitles(main));
    }

    /** J5: with location refused, the IP lookup names the first page. */
    @Test
    public void refusedLocationFindsTheCurrentLocationByIp() throws Exception {
        Activity main = home();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The home screen asks for location permissions as soon as it starts, under request code
        // 1004.
        assertEquals(1004, asked.requestCode);
        // Both requested permissions are refused, so the app falls back to the IP lookup.
        main.onRequestPermissionsResult(1004, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog shown for the lookup must close within this wait.
        AppDriver.run(3000);
        assertFalse(progress.isShowing());
        assertEquals("New York,United States", title(main));
        assertTrue(weather(main).matches("-?\\d+ .+"));
    }

    /** J5: an answer without a country (an IP the gateway does not know) leaves the app offline and closes the progress. */
    @Test
    public void anUnknownIpLeavesTheAppOfflineAndClosesTheProgress() throws Exception {
        MainActivity main = (MainActivity) home();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Reaches the gateway held in AppDriver's static field and takes its map of known IPs, so
        // that the lookup gets an answer with no country.
        Map<String, Object> ips = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppDriver.class, "gateway"), "ips");
        // The entries are copied before the map is cleared, so finally can restore the shared
        // gateway for later tests.
        Map<String, Object> known = new HashMap<>(ips);
        ips.clear();
        try {
            main.onRequestPermissionsResult(1004, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            AppDriver.run(3000);
            assertFalse(progress.isShowing());
            assertTrue(main.offlineMode);
        } finally {
            ips.putAll(known);
        }
    }

    /** J5: a lookup that cannot reach the gateway leaves the app offline with a toast. */
    @Test
    public void aFailedIpLookupLeavesTheAppOffline() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Port 0 makes the system pick a free port. The socket closes at the end of the block, so
        // nothing listens there and every proxied request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            MainActivity main = (MainActivity) home();
            assertTrue(main.offlineMode);
            assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        } finally {
            // The proxy port is set back even when an assertion fails, because system properties
            // outlive the test.
            System.setProperty("http.proxyPort", port);
        }
    }

    /** J4: permission, the GPS settings, the location service; a fix ends as the first page's address. */
    @Test
    public void aGpsFixBecomesTheFirstPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = home();
        LocationManager gps = main.getSystemService(LocationManager.class);
        // With GPS off, granting permission leads to a dialog offering the location settings.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1004, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(1004, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Accepts that dialog, which starts the settings screen for a result.
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // The provider and the high-accuracy mode are switched on before the result arrives, so
        // the app finds location on when it handles the result, even though the result code is
        // RESULT_CANCELED.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Play services are missing here: the service reports it and the progress goes.
        LocationService service = Robolectric.buildService(LocationService.class, started(LocationService.class))
                .create().startCommand(0, 1).get();
        // The service's Play services failure must close the progress dialog within 500 ms.
        AppDriver.run(500);
        assertFalse(progress.isShowing());

        // A fix at 48.86, 2.35 is passed in directly. The address service that it starts is then
        // built from its own start intent and run by hand.
        service.onLocationChanged(fix(48.86, 2.35));
        Robolectric.buildIntentService(FetchAddressIntentService.class, started(FetchAddressIntentService.class))
                .create().handleIntent();
        AppDriver.run(3000);
        // The address found for the fix becomes the home title.
        assertEquals("Ile-de-France, France", title(main));
        assertTrue(weather(main).matches("-?\\d+ .+"));
    }

    /** J4: with only the approximate location allowed, the location service is started and may ask for fixes. */
    @Test
    public void anApproximateLocationIsEnoughForTheLocationService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = home();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Only the coarse permission is granted, and the results array matches it: the first entry
        // denied, the second granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(1004, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        LocationService service = Robolectric.buildService(LocationService.class, started(LocationService.class)).create().get();
        // The coarse grant alone is enough for the service's own permission check to pass.
        assertTrue(service.hasLocationPermission(app));
    }

    /** J4 (S19): the Geocoder's address lines, line 0 included, name the place without the gateway. */
    @Test
    @Config(shadows = StreetGeocoder.class)
    public void theGeocodersLinesNameTheCurrentLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No activity is involved: the service alone turns the fix into a stored current address
        // through the shadowed Geocoder.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        service.onLocationChanged(fix(48.86, 2.35));
        Robolectric.buildIntentService(FetchAddressIntentService.class, started(FetchAddressIntentService.class))
                .create().handleIntent();
        AppDriver.run(500);
        // From the lines "Rue de Rivoli", "Paris" and "France", the stored address reads "Paris,
        // France".
        assertEquals("Paris, France", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    /** The Geocoder of a device that knows the street. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one US-locale address with
         * three lines.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "Rue de Rivoli");
            address.setAddressLine(1, "Paris");
            address.setAddressLine(2, "France");
            return Collections.singletonList(address);
        }
    }

    /**
     * Presses the positive button of the newest dialog, then waits for what the press sets off.
     */
    private static void confirm() throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppDriver.run(500);
    }

    private static Activity home() throws Exception {
        Activity main = AppDriver.home();
        AppDriver.run(3000);
        return main;
    }

    private Activity open(Activity main) throws Exception {
        // Tapping the toolbar title must start the city list for a result with request code 110.
        // The returned activity is created from that intent.
        AppDriver.click(main, "llTitleToolbar");
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, request.requestCode);
        return AppDriver.start(request.intent);
    }

    private void back(Activity main, Activity list) throws Exception {
        // Choosing a row may already have finished the list, so the back press is only sent while
        // it is still open.
        if (!list.isFinishing()) {
            list.onBackPressed();
        }
        // Returns whatever result code and data the list set, on the request stored by open(),
        // then waits 3000 ms for the pages to reload.
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppDriver.run(3000);
    }

    /**
     * Opens the list, searches, takes the first result and returns to the home screen.
     */
    private void pick(Activity main, String query) throws Exception {
        Activity list = open(main);
        search(list, query);
        ((ListView) list.findViewById(id("lv_search_location"))).getChildAt(0).performClick();
        back(main, list);
    }

    private static void search(Activity list, String query) throws InterruptedException {
        ((EditText) list.findViewById(id("et_search_location"))).setText(query);
        // The 2000 ms wait lets the search answer fill the result list before it is read.
        AppDriver.run(2000);
    }

    private static RecyclerView saved(Activity list) {
        return list.findViewById(id("rv_my_location"));
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(id("tvTitle"))).getText().toString();
    }

    /** Temperature and summary of the page in view. */
    private static String weather(Activity main) {
        // Only a WeatherHomeFragment whose user-visible hint is set counts as the page on screen.
        // With none found, the result is an empty string.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WeatherHomeFragment && fragment.getUserVisibleHint()) {
                View page = fragment.getView();
                return ((TextView) page.findViewById(id("tvTemperature"))).getText() + " "
                        + ((TextView) page.findViewById(id("tvSummary"))).getText();
            }
        }
        return "";
    }

    /** Swipes through the pages and reads each one's title. */
    private static List<String> pageTitles(Activity main) throws InterruptedException {
        // Page 0 and the last page are skipped. For example, with 5 pages the titles of pages 1 to
        // 3 are read, and each page gets 500 ms to update the title.
        ViewPager pager = main.findViewById(id("pager"));
        List<String> titles = new ArrayList<>();
        for (int page = 1; page < pager.getAdapter().getCount() - 1; page++) {
            pager.setCurrentItem(page);
            AppDriver.run(500);
            titles.add(title(main));
        }
        return titles;
    }

    /**
     * Takes started-service intents in order until one names the given class. Intents for other
     * services are used up on the way. If no matching intent exists, the null returned at the end
     * of the queue fails on getComponent().
     */
    private static Intent started(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Builds a saved city from a display name and coordinates, in the form the app's preference
     * store keeps.
     */
    private static Address city(String name, double latitude, double longitude) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new com.drasalia.weather.radar.widget.models.location.Location(latitude, longitude)));
        return address;
    }

    /**
     * Views are looked up by resource name at runtime. An unknown name gives 0, and findViewById
     * then returns null.
     */
    private static int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
