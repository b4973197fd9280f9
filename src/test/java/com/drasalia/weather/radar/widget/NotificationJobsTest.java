/*
 * Drives the app from its first-run settings screen into the home screen and checks its
 * notification features: the ongoing notification with id 1122, the daily forecast notification
 * with id 1100, the weather-news overlay, and what a boot broadcast schedules again. Every test
 * starts through home(), which keeps the first-run activity in firstRun so that the alarm lookups
 * can read that activity's AlarmManager shadow. Fresh weather is proven in two steps:
 * makeCacheStale backdates the first city's stored weather, and cachedWeather reads the stored
 * time back after a job has run. clockAt moves the default time zones of both the JDK and
 * Joda-Time so that the wall clock reads a chosen hour. The @After method puts both zones back and
 * resets the JobWork shadow, because both are process-wide and would leak into the next test.
 */
package com.drasalia.weather.radar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.receiver.LockScreenReceiver;
import com.drasalia.weather.radar.widget.service.AlarmService;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The notification jobs (J17, J18, J19, J26) from the app's start, as a user turns them on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.JobWork.class)
public class NotificationJobsTest {
    /**
     * Tag of the ongoing-notification job requests, counted through JobManager after each toggle
     * or boot.
     */
    private static final String ONGOING_TAG = "job_ongoing_notification_tag";
    /**
     * Tag that AppDriver.runJobs is given to run the daily notification job.
     */
    private static final String DAILY_TAG = "DailyNotificationJob_1";
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();
    /**
     * Set by home() and read by the alarm lookups, because the scheduled alarms are taken from
     * this activity's AlarmManager shadow.
     */
    private Activity firstRun;

    /**
     * Runs after every test, including failed ones, so a shifted zone or leftover queued work
     * never reaches the next test.
     */
    @After
    public void restoreClockAndJobs() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
        AppDriver.JobWork.reset();
    }

    /** J17: on from the first-run settings, refreshed by the job and the refresh button, off from the drawer. */
    @Test
    public void ongoingNotificationShowsTheFirstCityUntilTurnedOff() throws Exception {
        // Ticking the ongoing toggle on the first-run screen must leave exactly one job request
        // under ONGOING_TAG.
        Activity main = home("tg_notifi_second_settings");
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(ONGOING_TAG).size());
        AppDriver.runWork();
        // Fires the first-run alarm with request code 0 by hand instead of waiting for it, then
        // expects exactly one queued work item from it.
        halfHourlyAlarm().send();
        AppDriver.run(500);
        assertEquals("the first-run 30-minute alarm queues the notification work", 1, AppDriver.JobWork.queue.size());
        AppDriver.runWork();
        List<String> texts = texts(notification(1122));
        assertTrue(texts.toString(), texts.contains("New York,United States"));
        // Picks the temperature line, for example "-3°F (Snow)": an optional minus sign, digits,
        // °F, then a parenthesised text that starts with a word character.
        String temperature = texts.stream().filter(t -> t.matches("-?\\d+°F \\(\\w.*\\)")).findFirst().get();
        // Takes the text before the degree sign, so "-3°F (Snow)" gives -3.
        int degrees = Integer.parseInt(temperature.substring(0, temperature.indexOf('°')));
        assertEquals(R.drawable.temp_image_f, notification(1122).getSmallIcon().getResId());
        // The icon level is the temperature itself when it is zero or more and 140 minus it when
        // it is negative: 72 gives 72, and -3 gives 143.
        assertEquals(degrees < 0 ? 140 - degrees : degrees, notification(1122).iconLevel);

        // The stored time is set 16 minutes back, so the job must fetch again and store a newer
        // time than the returned stamp.
        long stale = makeCacheStale();
        AppDriver.runJobs(ONGOING_TAG);
        AppDriver.runWork();
        assertTrue(cachedWeather().getUpdatedTime() > stale);

        Context context = RuntimeEnvironment.getApplication();
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that its
        // refresh button can be clicked as a user would click it.
        notification(1122).contentView.apply(context, new FrameLayout(context))
                .findViewById(id(main, "iv_refresh_notification")).performClick();
        AppDriver.run(1000);
        // Each queued work entry is an array whose first element is a class name; the refresh must
        // queue the ongoing notification service first.
        assertEquals("com.drasalia.weather.radar.widget.service.OngoingNotificationService", AppDriver.JobWork.queue.get(0)[0]);

        // Turning the drawer toggle off must cancel the job request and remove notification 1122;
        // the second click turns it back on, and after the work runs the same city shows again.
        AppDriver.click(main, "tg_notifi_ongoing");
        assertTrue(JobManager.instance().getAllJobRequestsForTag(ONGOING_TAG).isEmpty());
        assertNull(notification(1122));
        AppDriver.click(main, "tg_notifi_ongoing");
        AppDriver.runWork();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(ONGOING_TAG).size());
        assertTrue(texts(notification(1122)).contains("New York,United States"));
    }

    /** J18: the drawer toggle schedules the daily jobs; at 6:01 the first posts a fresh forecast, once. */
    @Test
    public void dailyJobPostsAFreshForecastOncePerHour() throws Exception {
        Activity main = home();
        AppDriver.click(main, "tg_alarm");
        // Turning the drawer's daily toggle on must leave three job requests in total.
        assertEquals(3, JobManager.instance().getAllJobRequests().size());

        long stale = makeCacheStale();
        // Moves the zone so that it is now 6:01, the hour the daily job posts in.
        clockAt(6);
        AppDriver.runJobs(DAILY_TAG);
        AppDriver.runWork();
        Notification daily = notification(1100);
        assertEquals("New York,United States", daily.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(daily.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("-?\\d+°F \\(\\w.*\\)"));
        assertTrue(cachedWeather().getUpdatedTime() > stale);

        // With the notification cancelled, a second run in the same hour must post nothing, so a
        // null lookup proves the once-per-hour rule.
        notificationManager().cancel(1100);
        AppDriver.runJobs(DAILY_TAG);
        AppDriver.runWork();
        assertNull(notification(1100));
    }

    /** J18, settings screen: its 6:00 alarm reaches AlarmService, which posts the daily notification. */
    @Test
    public void firstRunDailySettingAlarmPostsTheNotification() throws Exception {
        home("tgNotifi_settings");
        // Picks the first-run alarm with request code 111; get() fails the test when no such alarm
        // was scheduled.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) firstRun.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm six = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == 111).findFirst().get();

        long stale = makeCacheStale();
        clockAt(6);
        // Instead of waiting for the alarm, the intent saved in its PendingIntent starts
        // AlarmService directly, with start id 1.
        Robolectric.buildService(AlarmService.class, shadowOf(six.operation).getSavedIntent()).create().startCommand(0, 1);
        AppDriver.run(3000);
        assertEquals("New York,United States", notification(1100).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(cachedWeather().getUpdatedTime() > stale);
    }

    /** J19: news asks for the overlay permission, counts a cancel, turns off and on from the drawer; boot shows it. */
    @Test
    public void weatherNewsAsksForOverlayAndShowsAfterBoot() throws Exception {
        Activity main = home();
        Context context = RuntimeEnvironment.getApplication();
        // The first home launch shows the news dialog; its cancel button must raise the stored
        // cancel count from 0 to 1.
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Today's weather news", ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(1, SharedPreference.getInt(context,
                "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsCOUNT_CANCEL_OVERLAY_PERMISSION", 0));

        // The first tap on the drawer toggle opens a dialog; its negative button must turn news
        // off and leave the toggle unchecked.
        AppDriver.click(main, "tg_daily_weather_news");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(NewsHelper.isNewsEnabled(context));
        assertFalse(((CompoundButton) main.findViewById(id(main, "tg_daily_weather_news"))).isChecked());

        // The next tap turns news on at once, before the dialog is answered; the positive button
        // then opens the system screen for the overlay permission.
        AppDriver.click(main, "tg_daily_weather_news");
        assertTrue(NewsHelper.isNewsEnabled(context));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        // With the permission granted, a boot broadcast must add an overlay window whose TextView
        // starts with the news title and the city line.
        ShadowSettings.setCanDrawOverlays(true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.run(1000);
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Today's weather news\nNew York,United States\n")));
    }

    /** J26: after a reboot both notification settings are scheduled again and the lock screen receiver is back. */
    @Test
    public void bootSchedulesBothNotificationsAgain() throws Exception {
        // All three first-run toggles are on: daily, ongoing and lock screen.
        home("tgNotifi_settings", "tg_notifi_second_settings", "tgLock_settings");
        // Every job is dropped first, so any request counted afterwards was scheduled by the boot
        // broadcast.
        JobManager.instance().cancelAll();
        Context context = RuntimeEnvironment.getApplication();
        // The count is taken before the boot because a receiver may already be registered; the
        // boot must add exactly one more.
        long lockReceivers = lockScreenReceivers();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.run(1000);
        assertEquals(lockReceivers + 1, lockScreenReceivers());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(ONGOING_TAG).size());
        // Four requests in all: the one ongoing request plus three others, the number the daily
        // setting schedules in the daily test.
        assertEquals(4, JobManager.instance().getAllJobRequests().size());
    }

    /**
     * Counts the registered receivers on the application shadow whose receiver is a
     * LockScreenReceiver.
     */
    private static long lockScreenReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof LockScreenReceiver).count();
    }

    /**
     * Launches the first-run screen, clicks each named toggle in the given order, taps Done,
     * follows to the next activity and waits 5000 before returning it.
     */
    private Activity home(String... firstRunToggles) throws Exception {
        AppDriver.startGateway();
        firstRun = AppDriver.launch();
        for (String toggle : firstRunToggles) {
            AppDriver.click(firstRun, toggle);
        }
        AppDriver.click(firstRun, "tvDone");
        Activity main = AppDriver.next(firstRun);
        AppDriver.run(5000);
        return main;
    }

    /**
     * The first scheduled alarm whose PendingIntent has request code 0; get() throws when none
     * exists.
     */
    private PendingIntent halfHourlyAlarm() {
        return shadowOf((AlarmManager) firstRun.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .map(a -> a.operation).filter(p -> shadowOf(p).getRequestCode() == 0).findFirst().get();
    }

    /** Sets the clock's zone so that it is one minute past the given hour now. */
    private static void clockAt(int hour) {
        // Worked example with UTC at 22:00 and hour 6: the target of 6:01 is 21,660,000 ms and the
        // time of day is 79,200,000 ms, so the difference is -57,540,000. Adding a day and a half
        // gives 72,060,000, which stays the same after the modulo; subtracting half a day gives
        // 28,860,000, an offset of +8:01, and 22:00 plus 8:01 is 06:01.
        long day = 24 * 3600 * 1000L;
        // Adding a whole day makes the remainder non-negative, and the half-day shift puts the
        // offset between -12 and +12 hours, so the int cast always fits. At the moment of the call
        // the local time is exactly the hour and one minute.
        long offset = ((hour * 3600 * 1000L + 60 * 1000L - System.currentTimeMillis() % day) % day + day + day / 2) % day - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) offset));
    }

    /**
     * Reads the weather stored for the first address; get(0) throws when there is no address.
     */
    private static WeatherEntity cachedWeather() {
        Context context = RuntimeEnvironment.getApplication();
        Address city = ApplicationModules.getAddressList(context).get(0);
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(city));
    }

    /** Ages the first city's stored weather past 15 minutes, in the store itself; returns its new time. */
    private static long makeCacheStale() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWEATHER_DATA";
        String city = ApplicationModules.getAddressId(ApplicationModules.getAddressList(context).get(0));
        // A missing preference gives an empty object, and getString then throws, so weather must
        // already be stored for the first city.
        JSONObject store = new JSONObject(SharedPreference.getString(context, key, "{}"));
        long stale = System.currentTimeMillis() - 16 * 60 * 1000L;
        // The value is parsed, its updatedTime is replaced, and it is written back as a string, so
        // the stored format stays as it was.
        store.put(city, new JSONObject(store.getString(city)).put("updatedTime", stale).toString());
        SharedPreference.setString(context, key, store.toString());
        return stale;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and findViewById(0) then finds no view.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    /**
     * Inflates the notification's content view into a throwaway FrameLayout and collects its texts
     * depth first.
     */
    private static List<String> texts(Notification notification) {
        Context context = RuntimeEnvironment.getApplication();
        List<String> texts = new ArrayList<>();
        collect(notification.contentView.apply(context, new FrameLayout(context)), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A parent's text comes before its children's texts, so the list is in layout order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
