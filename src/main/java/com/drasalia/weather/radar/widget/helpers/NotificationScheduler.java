/*
 * Connects the notification settings to the jobs and alarms behind them. Starting draws the
 * ongoing notification through OngoingNotificationService, and scheduling hands work to
 * OngoingNotificationJob and DailyNotificationJob. Cancelling removes the jobs, any leftover
 * alarms and the notification already shown. The short names start, refreshNotification, schedule
 * and cancel run the same bodies.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.drasalia.weather.radar.widget.jobs.DailyNotificationJob;
import com.drasalia.weather.radar.widget.jobs.OngoingNotificationJob;
import com.drasalia.weather.radar.widget.receiver.AlarmOngoingNotification;
import com.drasalia.weather.radar.widget.service.AlarmService;
import com.drasalia.weather.radar.widget.service.OngoingNotificationService;
import com.evernote.android.job.JobManager;

/**
 * Starts, schedules and stops the ongoing notification (id 1122, periodic job) and the three daily
 * notifications (id 1100, daily jobs at 6:00, 12:00 and 18:00).
 */
public class NotificationScheduler {

    /**
     * Parallel with DAILY_HOURS: the tag at index i runs at the hour at index i, so both arrays
     * must keep the same length and order.
     */
    private static final String[] DAILY_TAGS = {"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"};
    private static final int[] DAILY_HOURS = {6, 12, 18};

    /** Draws the ongoing notification now, with fresh or cached weather. */
    public static void startOngoingNotification(Context context) {
        OngoingNotificationService.startNotificationWork(context, new Intent());
    }

    public static void start(Context context) { startOngoingNotification(context); }

    public static void refreshNotification(Context context) { startOngoingNotification(context); }

    public static void scheduleOngoingNotification(Context context) {
        OngoingNotificationJob.scheduleOngoingNotification();
    }

    public static void stopOngoingNotification(Context context) {
        OngoingNotificationJob.cancelOngoingNotification();
        // For cancel to find the alarm, the PendingIntent must match the one that set it: request
        // code 0 and the same component. If none exists, FLAG_UPDATE_CURRENT creates one and the
        // cancel has no effect.
        cancelAlarm(context, PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmOngoingNotification.class),
                PendingIntent.FLAG_UPDATE_CURRENT));
        // Removes the ongoing notification already on screen; cancelling the job alone would leave
        // it showing.
        NotificationManagerCompat.from(context).cancel(1122);
    }

    public static void scheduleDailyNotification(Context context) {
        for (int i = 0; i < DAILY_TAGS.length; i++) {
            DailyNotificationJob.scheduleDailyNotification(DAILY_TAGS[i], DAILY_HOURS[i]);
        }
    }

    public static void schedule(Context context) { scheduleDailyNotification(context); }

    public static void cancelDailyNotification(Context context) {
        for (String tag : DAILY_TAGS) {
            // Cancels every job under each tag, so duplicates scheduled under one tag go too.
            JobManager.instance().cancelAllForTag(tag);
        }
        // Request codes 111 to 113 cover three alarms, one per daily time, each matched by its
        // code and AlarmService.
        for (int requestCode = 111; requestCode <= 113; requestCode++) {
            cancelAlarm(context, PendingIntent.getService(context, requestCode, new Intent(context, AlarmService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManagerCompat.from(context).cancel(1100);
    }

    /** Cancels an alarm that the first-run settings screen set. */
    private static void cancelAlarm(Context context, PendingIntent alarm) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
    }

    public static void cancel(Context context) { cancelDailyNotification(context); }

    /** Widgets schedule their own refreshes when drawn, so new weather only has to redraw them. */
    public static void scheduleWeather(Context context) {
        // Redrawing is the whole step; no job is scheduled here.
        WeatherUtils.updateWidgets(context);
    }
}
