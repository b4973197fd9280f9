/*
 * Runs Robolectric tests that bring the app to its home screen, place widgets through the shadow
 * AppWidgetManager as a launcher would, and then check the drawn widget views: their texts, view
 * visibility and the alpha of the transparent widgets' backdrop. Two shadows registered in @Config
 * change the platform for this purpose. OneWidgetService makes every context share one manager,
 * records the list reloads widgets ask for and applies partial updates to the drawn view.
 * ExplicitBroadcast lets a broadcast that names a provider reach only that provider. Each test
 * calls home() before placing widgets, so the app's first run has stored its cities and weather
 * before any provider draws.
 */
package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.AlarmClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.models.location.Location;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.widget_guide.AppWidgetSettingActivity;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_4x1;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_4x2;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_4x3;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_5x3;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_5x4;
import com.drasalia.weather.radar.widget.widgets.WidgetSettings;
import com.drasalia.weather.radar.widget.widgets.hourly.WidgetHourlyService;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentDailyService;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x1;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x2;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x3;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x4;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x1;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x2;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x3;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets (J20-J25) placed on the launcher after the app's first run, with New York (by IP) and Paris stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppDriver.JobWork.class, WidgetJobsTest.OneWidgetService.class, WidgetJobsTest.ExplicitBroadcast.class})
public class WidgetJobsTest {
    private static final String NEW_YORK = "New York,United States";
    private static final String PARIS = "Paris, France";
    private final Application app = RuntimeEnvironment.getApplication();
    // The shadow of the application's manager; because OneWidgetService returns this same manager
    // for every context, the widgets the app updates are the ones this shadow draws.
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void resetJobs() {
        // JobWork and the changed list are static, so without this reset they would carry over
        // into the next test, and a stale list id could make pagesOnARowTap reload rows the widget
        // never asked for.
        AppDriver.JobWork.reset();
        OneWidgetService.changed.clear();
    }

    /** J20 (S16): each of the 13 providers draws the first city from its cache; the transparent ones at the stored opacity. */
    @Test
    public void eachWidgetDrawsTheFirstCityFromTheCache() throws Exception {
        home();
        // Math.round gives a long, so the expected text has no decimals; for example, 21.6 becomes
        // "22".
        String temperature = String.valueOf(Math.round(stored("CURRENT_ADDRESS").getCurrently().getTemperature()));
        for (Class<? extends AppWidgetProvider> provider : Arrays.asList(WidgetProvider_4x1.class, WidgetProvider_4x2.class,
                WidgetProvider_4x3.class, WidgetProvider_5x3.class, WidgetProvider_5x4.class, WidgetTransparentProvider_4x1.class,
                WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
                WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class,
                WidgetTransparentProvider_5x4.class)) {
            View widget = widget(place(provider));
            List<String> texts = AppDriver.texts(widget);
            // Each widget must show the city, the rounded temperature and a clock such as "09:41",
            // and must not show the "--" placeholder.
            assertTrue(provider + " " + texts, texts.containsAll(Arrays.asList(NEW_YORK, temperature))
                    && texts.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d")) && !texts.contains("--"));
            if (provider.getSimpleName().startsWith("WidgetTransparent")) {
                // 0.05 × 255 = 12.75, so a delta of 1 accepts alphas from 12 to 14.
                assertEquals(provider.getSimpleName(), 13, alpha(widget), 1); // 0.05 of 255
            }
        }
    }

    /** J20: with no address left the widgets show "Location not found"; the transparent one keeps its opacity (S48). */
    @Test
    public void withoutAnAddressTheWidgetsShowLocationNotFound() throws Exception {
        Activity main = home();
        AppDriver.click(main, "llTitleToolbar");
        // The cities screen is started for a result, so it is read from
        // getNextStartedActivityForResult and not from getNextStartedActivity.
        Activity cities = AppDriver.start(shadowOf(main).getNextStartedActivityForResult().intent);
        AppDriver.click(cities, "sw_current_location");
        View standard = widget(place(WidgetProvider_4x1.class));
        View transparent = widget(place(WidgetTransparentProvider_5x3.class));
        assertTrue(AppDriver.texts(standard).toString(), AppDriver.texts(standard).contains("Location not found"));
        assertTrue(AppDriver.texts(transparent).toString(), AppDriver.texts(transparent).contains("Location not found"));
        // The alpha is still about 13, the same as with a city shown.
        assertEquals(13, alpha(transparent), 1);
    }

    /** J21 (S25): next/previous wrap, refresh fetches from the gateway under the spinner, date and body open the app on the city. */
    @Test
    public void buttonsStepThroughTheCitiesRefreshAndOpenTheApp() throws Exception {
        home();
        // As a launcher that draws each widget anew from the last views it was sent.
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
        // Paris is stored only as an address, with no weather, so its first draw shows "--" until
        // the refresh.
        Preference.addAddress(app, city(PARIS, 48.86, 2.35));
        int id = place(WidgetProvider_4x2.class);
        // With two cities, next from New York moves to Paris.
        tap(id, "iv_next_widget");
        assertTrue(AppDriver.texts(widget(id)).toString(), AppDriver.texts(widget(id)).containsAll(Arrays.asList(PARIS, "--")));
        tap(id, "iv_refresh_widget");
        // The spinner is checked before AppDriver.runWork, while the refresh has not yet stored
        // any weather for Paris.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertTrue(AppDriver.texts(widget(id)).contains(PARIS));
        AppDriver.runWork();
        // Paris weather is read only after runWork, because that is when the refresh has stored
        // it.
        String temperature = String.valueOf(Math.round(stored(PARIS).getCurrently().getTemperature()));
        assertTrue(AppDriver.texts(widget(id)).toString(), AppDriver.texts(widget(id)).containsAll(Arrays.asList(PARIS, temperature)));
        assertEquals(View.GONE, widget(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());

        // Next from Paris, the last city, wraps back to New York; at 149, previous from New York
        // wraps to Paris.
        tap(id, "iv_next_widget");
        assertTrue(AppDriver.texts(widget(id)).contains(NEW_YORK));
        tap(id, "tv_widget_date");
        // The extra names the city the widget showed when tapped, so it follows the next/previous
        // steps.
        assertEquals(NEW_YORK, shadowOf(app).getNextStartedActivity().getStringExtra("KEY_LOCATION_WIDGET"));
        tap(id, "iv_previous_widget");
        assertTrue(AppDriver.texts(widget(id)).contains(PARIS));
        tap(id, "rl_widget");
        assertEquals(PARIS, shadowOf(app).getNextStartedActivity().getStringExtra("KEY_LOCATION_WIDGET"));
    }

    /** J22: from the widget's settings icon, the switches store and redraw, Apply stores the opacity and redraws. */
    @Test
    public void widgetSettingsStoreAndRedraw() throws Exception {
        home();
        int standard = place(WidgetProvider_4x1.class);
        int transparent = place(WidgetTransparentProvider_4x4.class);
        tap(standard, "iv_widget_setting");
        // MainActivity hands on to the settings in onCreate; only created here, as its title marquee keeps a drawn window busy.
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        Intent next;
        // Started intents without a component are skipped until the explicit one for the settings
        // screen. If none has a component, next becomes null and the loop throws a
        // NullPointerException.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next.getComponent() == null);
        Activity settings = AppDriver.start(next);
        assertEquals(AppWidgetSettingActivity.class, settings.getClass());

        AppDriver.click(settings, "switch_show_setting_on_widget");
        // Switching this off hides the settings icon on the drawn widget at once, with no new
        // widget placed.
        assertEquals(View.GONE, widget(standard).findViewById(R.id.iv_widget_setting).getVisibility());
        AppDriver.click(settings, "switch_open_alarm");
        // After the alarm switch is on, a tap on the clock starts the system's show-alarms screen.
        tap(standard, "tv_widget_hour");
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        AppDriver.click(settings, "rl_change_opacity");
        ((SeekBar) settings.findViewById(R.id.seek_bar_opacity)).setProgress(40);
        AppDriver.click(settings, "btn_apply");
        assertEquals(0.4f, WidgetSettings.getOpacity(app), 0f);
        assertEquals("Opacity saved.", ShadowToast.getTextOfLatestToast());
        // 0.4 × 255 = 102, the alpha expected in the middle of the redrawn backdrop.
        assertEquals(102, alpha(widget(transparent)), 1);
    }

    /** J23: the guide shows the 16 previews; a card opens the four steps, the last one goes back. */
    @Test
    public void theGuideShowsThePreviewsAndTheFourSteps() throws Exception {
        Activity main = home();
        AppDriver.click(main, "ll_weather_widgets");
        Activity guide = AppDriver.next(main);
        RecyclerView previews = guide.findViewById(R.id.rv_app_widgets);
        // The guide's list is checked through its adapter count and not through drawn children, so
        // it counts all 16 previews even if fewer are on screen.
        assertEquals(16, previews.getAdapter().getItemCount());
        assertTrue(AppDriver.texts(guide).contains("Widget [4x1]"));
        previews.getChildAt(0).findViewById(R.id.card_view).performClick();
        AppDriver.run(1000);
        assertTrue(AppDriver.texts(guide).contains("Touch and hold an empty spot on your home screen."));
        // Three next presses go from the first step to the fourth, whose button reads "OK, got
        // it"; a fourth press leaves the steps and restores the list title.
        for (int step = 0; step < 3; step++) {
            AppDriver.click(guide, "ll_next_page");
        }
        assertTrue(AppDriver.texts(guide).contains("OK, got it"));
        AppDriver.click(guide, "ll_next_page");
        assertEquals("App widgets", ((AppCompatActivity) guide).getSupportActionBar().getTitle().toString());
    }

    /** J24 (S29): the hourly and daily lists show rows of the city and a row tap pages each list. */
    @Test
    public void theListsShowRowsAndPageOnARowTap() throws Exception {
        home();
        pagesOnARowTap(place(WidgetProvider_5x4.class), R.id.widget_hourly_list, WidgetHourlyService.class);
        pagesOnARowTap(place(WidgetTransparentProvider_5x4.class), R.id.widget_daily_list, WidgetTransparentDailyService.class);
    }

    /** J25: the minute tick reaches the clock receiver that the app registers at its start, and the widget clocks are redrawn. */
    @Test
    public void theMinuteTickRedrawsTheWidgetClock() throws Exception {
        home();
        int id = place(WidgetProvider_4x1.class);
        TextView clock = widget(id).findViewById(R.id.tv_widget_hour);
        // The clock is emptied so that only a redraw caused by the tick can make it match the time
        // pattern again.
        clock.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppDriver.run(1000);
        assertTrue(((TextView) widget(id).findViewById(R.id.tv_widget_hour)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    /**
     * On a device every context's AppWidgetManager talks to the one system service; here each context has its own.
     * The lists told to reload are kept for the launcher's part.
     */
    @Implements(AppWidgetManager.class)
    public static class OneWidgetService extends ShadowAppWidgetManager {
        static final List<Integer> changed = new ArrayList<>();

        @Implementation
        protected static AppWidgetManager getInstance(Context context) {
            // Every context gets the application's service, so the app and the test use the same
            // shadow.
            return (AppWidgetManager) RuntimeEnvironment.getApplication().getSystemService(Context.APPWIDGET_SERVICE);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            // Only the view id is kept and the widget id is ignored; pagesOnARowTap removes its
            // own list's id to learn whether that list was asked to reload.
            changed.add(viewId);
        }

        /** A partial update changes the drawn widget in place. */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplying onto the view already drawn keeps the views that the update does not
            // touch, as a partial update does on a device.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** On a device an intent naming its receiver reaches that receiver alone; here also those whose filter matches. */
    @Implements(AppWidgetProvider.class)
    public static class ExplicitBroadcast extends ShadowBroadcastReceiver {
        @RealObject
        private AppWidgetProvider provider;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // An intent with no component is delivered as usual to every provider whose filter
            // matches. One that names a class reaches only the provider of that class; for
            // example, an intent for WidgetProvider_4x2 is ignored by WidgetProvider_4x1.
            if (intent.getComponent() == null || intent.getComponent().getClassName().equals(provider.getClass().getName())) {
                super.onReceive(context, intent, abort);
            }
        }
    }

    private static Activity home() throws Exception {
        Activity main = AppDriver.home();
        AppDriver.run(3000);
        return main;
    }

    /** Places a widget as the launcher does: the provider gets its update broadcast. */
    private int place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        // The widget starts with the empty layout; the test only sees the provider's own views
        // after its update has run during AppDriver.run.
        int id = launcher.createWidget(provider, R.layout.view_widget_empty);
        AppDriver.run(500);
        return id;
    }

    private View widget(int id) {
        return launcher.getViewFor(id);
    }

    private void tap(int id, String view) throws InterruptedException {
        // The view is looked up by its resource name, so each test can name widget views as
        // strings.
        widget(id).findViewById(app.getResources().getIdentifier(view, "id", app.getPackageName())).performClick();
        AppDriver.run(1000);
    }

    /**
     * The launcher gets the list's rows from the service the widget names; a tap on a row (in the frame its adapter wraps
     * rows in) sends the list's template with the row's fill-in, and the launcher reloads the lists it is told to.
     */
    private void pagesOnARowTap(int id, int listId, Class<? extends RemoteViewsService> service) throws InterruptedException {
        Intent intent = new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory comes from a service built with the widget id in its intent, as the launcher
        // would bind it; onCreate must run before getCount or getViewAt.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
        rows.onCreate();
        assertEquals(5, rows.getCount());
        List<String> first = AppDriver.texts(rows.getViewAt(0).apply(app, null));
        // The first row must carry at least two texts and no "--" placeholder, so the city's
        // forecast is loaded.
        assertTrue(first.toString(), first.size() >= 2 && !first.contains("--"));

        ListView list = widget(id).findViewById(listId);
        RemoteViews row = rows.getViewAt(0);
        // This flag makes the row's fill-in click be set up as a collection child's, so it
        // combines with the list's template as on a launcher.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        FrameLayout frame = new FrameLayout(app);
        frame.addView(row.apply(app, frame));
        // addViewInLayout is protected in ViewGroup, so it is called through reflection; it makes
        // the frame child 0 of the list without an adapter. The layout params are MATCH_PARENT
        // width (-1) and WRAP_CONTENT height (-2).
        ReflectionHelpers.callInstanceMethod(list, "addViewInLayout", ReflectionHelpers.ClassParameter.from(View.class, frame),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(ViewGroup.LayoutParams.class, new AbsListView.LayoutParams(-1, -2)));
        // The item click finds the fill-in on the frame's row and sends the template intent merged
        // with it.
        list.performItemClick(frame, 0, 0);
        AppDriver.run(1000);
        // The cast makes this remove(Object), which removes the id by value; remove(int) would
        // treat the id as an index.
        if (OneWidgetService.changed.remove((Integer) listId)) {
            // Rows are reloaded only when the widget asked the manager to reload this list, so an
            // unchanged first row fails the last assertion.
            rows.onDataSetChanged();
        }
        assertNotEquals(first, AppDriver.texts(rows.getViewAt(0).apply(app, null)));
    }

    private WeatherEntity stored(String addressId) {
        return ApplicationModules.getInstants().getWeatherData(app, addressId);
    }

    /** The alpha in the middle of the transparent widget's blurred backdrop. */
    private static int alpha(View widget) {
        Bitmap backdrop = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.iv_background_widget)).getDrawable()).getBitmap();
        // The unsigned shift keeps only the top byte of the ARGB pixel, from 0 to 255; for
        // example, 0x66FFFFFF gives 0x66 = 102, where a signed shift of a pixel with a high alpha
        // would give a negative number.
        return backdrop.getPixel(backdrop.getWidth() / 2, backdrop.getHeight() / 2) >>> 24;
    }

    private static Address city(String name, double latitude, double longitude) {
        Address address = new Address();
        address.setFormatted_address(name);
        // Only the formatted name and the coordinates are set; the name is the text the widgets
        // show for the city.
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        return address;
    }
}
