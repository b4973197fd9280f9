/*
 * Walks through the first-run settings screen and the home screen's drawer as a new user would,
 * asserting on stored preferences, scheduled alarms, started intents, toasts and dialogs. Most
 * tests start with AppDriver.home(), or with startGateway, launch and a tap on tvDone when the
 * first-run choices matter. The helpers look views up by id name, tap list-dialog entries by their
 * text, and find the open dialog that shows a text. restart starts an activity and sends it a
 * connectivity broadcast before waiting, and back sends a full key press. The texts helper reads
 * every view with one id across all pages, so a unit change can be checked on pages that are not
 * open too.
 */
package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.activities.SettingActivity;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The first-run settings and the drawer's settings, tried as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void firstRunSettingsAreStoredAndTheNextLaunchGoesHome() throws Exception {
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        // The first-run screen ticks Fahrenheit by itself because the IP location is New York.
        assertTrue("the IP says New York", ((ToggleButton) view(settings, "tgTemperature_setting")).isChecked());
        AppDriver.click(settings, "rl_wind_speed_format");
        MaterialDialog wind = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The wind dialog must preselect the unit the row shows, km/h.
        assertEquals("the unit the row shows", "km/h", wind.getItems().get(wind.getSelectedIndex()).toString());
        choose("knots");
        assertEquals("knots", ((TextView) view(settings, "tv_wind_speed_format")).getText().toString());
        AppDriver.click(settings, "tgNotifi_settings");
        AppDriver.click(settings, "tvDone");
        Activity main = AppDriver.next(settings);
        assertEquals(MainActivity.class, main.getClass());

        assertTrue(WeatherUtils.isFahrenheit(main));
        assertTrue(WeatherUtils.isDailyNotificationEnabled(main));
        // The label "knots" is stored as "Knot"; the stored value is not the label text.
        assertEquals("Knot", SharedPreference.getString(main, "WIND_SPEED_UNIT", ""));
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(settings.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each daily alarm's saved intent carries its hour; -1 marks an alarm without one, and
            // the hours must be 6, 12 and 18 in scheduling order.
            hours.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));
        }
        assertEquals("the daily alarms tell AlarmService their hour", Arrays.asList(6, 12, 18), hours);

        Activity again = AppDriver.launch();
        // With the first run done, the next launch finishes at once and starts MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUntickedFahrenheitStaysUntickedWhenTheScreenComesBack() throws Exception {
        AppDriver.startGateway();
        Context app = RuntimeEnvironment.getApplication();
        // Built directly from the launcher intent, so the controller can drive the same screen
        // through a lifecycle pass; setup creates, starts and resumes it.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AppDriver.run(3000);
        assertTrue("the IP says New York", toggle(screen.get(), "tgTemperature_setting").isChecked());
        AppDriver.click(screen.get(), "tgTemperature_setting");
        // Away for the overlay permission and back.
        screen.pause().stop().restart().start().resume();
        AppDriver.run(3000);
        // The user's untick must survive the pass instead of being set again from the IP location.
        assertFalse(toggle(screen.get(), "tgTemperature_setting").isChecked());
    }

    @Test
    public void theFirstRunScreenAsksForTheOverlayAndNotificationPermissions() throws Exception {
        // With notifications turned off for the app, both notification toggles must be unclickable
        // on the first-run screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        assertFalse(view(settings, "tgNotifi_settings").isClickable());
        assertFalse(view(settings, "tg_notifi_second_settings").isClickable());
        AppDriver.click(settings, "tgLock_settings");
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // A cancelled result from the overlay screen leaves the lock toggle off; Done must then
        // toast the notification message, schedule no alarm and store lock screen off.
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse("refused: the lock screen stays off", toggle(settings, "tgLock_settings").isChecked());
        AppDriver.click(settings, "tvDone");
        assertEquals(settings.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(settings.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertFalse(WeatherUtils.isLockScreenEnabled(settings));
    }

    @Test
    public void unitsChosenInTheDrawerShowAtOnceOnTheOpenPage() throws Exception {
        Activity main = AppDriver.home();
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).stream().anyMatch(t -> t.endsWith(" km/h")));
        // Every pressure text on every page must use mbar, not only the open page's.
        assertTrue(texts(main, "tvPressure").toString(), texts(main, "tvPressure").stream().allMatch(t -> t.endsWith(" mbar")));

        AppDriver.click(main, "ll_unit_settings");
        Dialog units = ShadowDialog.getLatestDialog();
        click(units, "rl_pressure_format");
        choose("inHg");
        // Back cancels the unit dialog, so PRESSURE_UNIT is still unset and reads as the default
        // "".
        units.onBackPressed();
        AppDriver.run(500);
        assertEquals("Cancel stores nothing", "", SharedPreference.getString(main, "PRESSURE_UNIT", ""));

        AppDriver.click(main, "ll_unit_settings");
        units = ShadowDialog.getLatestDialog();
        click(units, "rl_pressure_format");
        choose("inHg");
        click(units, "rl_distance_format");
        choose("knots");
        // Done applies both choices at once: a knots text appears, every pressure text ends in
        // inHg, and the dialog closes.
        click(units, "btn_done");
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).stream().anyMatch(t -> t.endsWith(" knots")));
        assertTrue(texts(main, "tvPressure").toString(), texts(main, "tvPressure").stream().allMatch(t -> t.endsWith(" inHg")));
        assertFalse(units.isShowing());
    }

    @Test
    public void aChosenLanguageRestartsTheAppInIt() throws Exception {
        Activity main = AppDriver.home();
        // The SIM country is set to Italy before the language dialog opens.
        shadowOf(main.getSystemService(TelephonyManager.class)).setSimCountryIso("it");
        AppDriver.click(main, "ll_languages_settings");
        Thread.sleep(300);
        AppDriver.run(500);
        MaterialDialog languages = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<String> items = languages.getItems().stream().map(CharSequence::toString).collect(Collectors.toList());
        // The first six entries must be Auto followed by the languages in this order, each in its
        // own language.
        assertEquals(items.toString(), Arrays.asList("Auto", "English", "Italiano", "Deutsch", "Español", "Français"), items.subList(0, 6));
        choose("Italiano");
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.run(3500);
        // The positive button stores "it" and asks for a restart, taken next as the started
        // activity.
        assertEquals("it", LocaleHelper.getLanguage(main));

        Activity restarted = restart(shadowOf(main).getNextStartedActivity());
        assertEquals("it", restarted.getResources().getConfiguration().locale.getLanguage());
        List<String> texts = AppDriver.texts(restarted);
        List<String> days = Arrays.asList(new DateFormatSymbols(Locale.ITALIAN).getShortWeekdays());
        List<String> months = Arrays.asList(new DateFormatSymbols(Locale.ITALIAN).getShortMonths());
        // Exactly five texts must be Italian short weekday names, and some text must begin with an
        // Italian short month name.
        assertEquals(texts.toString(), 5, texts.stream().filter(days::contains).count());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> months.contains(t.split(" ")[0])));
    }

    @Test
    public void drawerTogglesShowTheStoredStateAndSwitchTheirFeatures() throws Exception {
        // The overlay permission is granted up front, so news can be on without a dialog; the
        // daily and ongoing toggles are ticked on the first-run screen.
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver.startGateway();
        Activity settings = AppDriver.launch();
        AppDriver.click(settings, "tgNotifi_settings");
        AppDriver.click(settings, "tg_notifi_second_settings");
        AppDriver.click(settings, "tvDone");
        Activity main = AppDriver.next(settings);
        AppDriver.run(5000);
        assertTrue(toggle(main, "tg_alarm").isChecked());
        assertTrue(toggle(main, "tg_notifi_ongoing").isChecked());
        assertTrue(toggle(main, "tg_daily_weather_news").isChecked());
        assertFalse(toggle(main, "tg_lock_screen").isChecked());

        AppDriver.click(main, "tg_alarm");
        assertFalse(WeatherUtils.isDailyNotificationEnabled(main));
        AppDriver.click(main, "tg_notifi_ongoing");
        assertFalse(WeatherUtils.isOngoingNotificationEnabled(main));
        // Turning ongoing off must also drop every job request under its tag.
        assertTrue(JobManager.instance().getAllJobRequestsForTag("job_ongoing_notification_tag").isEmpty());
        AppDriver.click(main, "tg_daily_weather_news");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(NewsHelper.isNewsEnabled(main));
        assertFalse(toggle(main, "tg_daily_weather_news").isChecked());

        // The lock screen closed without a change; the next tap still counts.
        main.sendBroadcast(new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));
        AppDriver.run(500);
        AppDriver.click(main, "tg_lock_screen");
        assertTrue(WeatherUtils.isLockScreenEnabled(main));
        // Turning the lock screen on starts ServiceLockScreen, and the home lock icon must switch
        // to its locked drawable.
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals("the home lock icon follows", R.drawable.ic_lock_home,
                shadowOf(((ImageView) view(main, "iv_lock_home")).getDrawable()).getCreatedFromResId());
        AppDriver.click(main, "ll_lock_home");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(500);
        assertFalse("the drawer follows the home screen's lock button", toggle(main, "tg_lock_screen").isChecked());
        assertFalse(WeatherUtils.isLockScreenEnabled(main));
    }

    @Test
    public void drawerLinksOpenShareRateReportMoreAppsAndFullVersion() throws Exception {
        ComponentName share = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        // An installed activity that accepts plain-text sends is registered before launch, so
        // sharing can target its package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
        Activity main = AppDriver.home();

        AppDriver.click(main, "llShare");
        // The started intent wraps the real one in EXTRA_INTENT; that inner intent must name the
        // registered package and carry the store link as text.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", shared.getPackage());
        assertEquals("http://play.google.com/store/apps/details?id=com.example.radarapp", shared.getStringExtra(Intent.EXTRA_TEXT));
        AppDriver.click(main, "llRate");
        // Rate and more apps open the same store link, report opens a mail intent with one
        // recipient first, and the full version opens the policy page.
        assertEquals("market://details?id=com.example.radarapp", shadowOf(main).getNextStartedActivity().getDataString());
        AppDriver.click(main, "ll_report_problem");
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        AppDriver.click(main, "llMoreApp");
        assertEquals("market://details?id=com.example.radarapp", shadowOf(main).getNextStartedActivity().getDataString());
        AppDriver.click(main, "ll_get_full_version");
        assertEquals("https://privacy.example/policy", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theThirdLaunchOffersTheFullVersionOnce() throws Exception {
        Activity main = AppDriver.home();
        // home() is the first launch and each restart one more: the second launch shows no offer.
        main = restart(new Intent(main, MainActivity.class));
        assertEquals(null, showing("Get the full version without ads?"));
        main = restart(new Intent(main, MainActivity.class));
        ((MaterialDialog) showing("Get the full version without ads?")).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://privacy.example/policy", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(SharedPreference.getBoolean(main, "GET_PRO_APP_VERSION_DISABLE", false));
    }

    @Test
    public void theGiftIconStaysHiddenWithoutAnAdAndOfflineOpensWifiSettings() throws Exception {
        Activity main = AppDriver.home();
        View gift = view(main, "iv_gift_home");
        // Without an ad the gift icon is hidden, but it still answers a click.
        assertFalse(gift.isShown());
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        gift.performClick();
        AppDriver.run(500);
        // Offline, the click opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void backAsksToRateThenToExitUntilNeverShowAgainIsTicked() throws Exception {
        Activity main = AppDriver.home();
        back(main);
        // The first back asks for a rating, and its positive button closes the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(500);
        assertTrue("rated, the app closes", main.isFinishing());

        main = restart(new Intent(main, MainActivity.class));
        back(main);
        // On the next launch back shows the exit dialog instead, and its ad slot's first child
        // stays hidden because no ad filled.
        AlertDialog exit = (AlertDialog) showing("Do you want to exit?");
        View ads = exit.findViewById(main.getResources().getIdentifier("ll_ads_container_exit", "id", main.getPackageName()));
        assertFalse("no ad without a fill", ((ViewGroup) ads).getChildAt(0).isShown());
        exit.findViewById(main.getResources().getIdentifier("cb_never_show_again", "id", main.getPackageName())).performClick();
        // Ticking never show again and then pressing the negative button closes the dialog but
        // keeps the app open, so the next back closes the app with no dialog.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.run(500);
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue("never show again: back closes the app", main.isFinishing());
    }

    @Test
    public void theAutoStartWarningLeadsToThePhonesAutoStartScreen() throws Exception {
        ComponentName manager = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // An auto-start manager activity of one phone maker is registered as installed, which
        // makes the warning icon appear.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(manager);
        Activity main = AppDriver.home();
        View warning = view(main, "iv_warning_auto_start_manager");
        assertTrue("weather news is on from the first launch", warning.isShown());
        AppDriver.click(main, "iv_warning_auto_start_manager");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.run(500);
        // The positive button starts exactly that component and hides the warning.
        assertEquals(manager, shadowOf(main).getNextStartedActivity().getComponent());
        assertFalse(warning.isShown());
    }

    /** Starts an activity as the app asked for it; the system hands a new receiver its sticky connectivity state. */
    private static Activity restart(Intent intent) throws Exception {
        Activity activity = AppDriver.start(intent);
        // Sent before the wait so that receivers registered in onCreate get a network state before
        // any assertion.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.run(5000);
        return activity;
    }

    private static ToggleButton toggle(Activity activity, String idName) {
        return (ToggleButton) view(activity, idName);
    }

    private static void back(Activity activity) throws Exception {
        // A full press, down then up, is dispatched; the 1000 wait lets the dialog or finish
        // happen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.run(1000);
    }

    private static View view(Activity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    private static void click(Dialog dialog, String idName) throws Exception {
        // Ids are resolved through the dialog's context, and the 500 wait lets any dialog it opens
        // appear.
        dialog.findViewById(dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName())).performClick();
        AppDriver.run(500);
    }

    /** The non-empty texts of every view with this id name, shown or not (pages beside the open one too). */
    private static List<String> texts(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // A view with this id is cast to TextView, so the id must belong to TextViews; empty texts
        // are skipped.
        if (view.getId() == id && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /** The open dialog that shows this text, or null. */
    private static Dialog showing(String text) {
        // Dismissed dialogs stay in the shown list, so isShowing is checked as well. The text
        // match is a case-insensitive containment search over the dialog's views.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (dialog.isShowing() && !found.isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps the entry with this text in the open list dialog. */
    private static void choose(String item) throws Exception {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The index is found by equals on the dialog's items; an absent item gives -1 and no view
        // holder, so the click then throws.
        int index = dialog.getItems().indexOf(item);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        AppDriver.run(500);
    }
}
