/*
 * Runs the daily notification jobs. It schedules each tag to run once a day, with network
 * required, and when a run fires it picks the hour from the tag and enqueues
 * DailyNotificationService with that hour as an extra.
 */
package com.drasalia.weather.radar.widget.jobs;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.drasalia.weather.radar.widget.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

public class DailyNotificationJob extends DailyJob {

    /**
     * The window is measured from midnight. For example, hour 6 gives a window from 21,600,000 to
     * 21,900,000 ms, which is five minutes wide.
     */
    public static void scheduleDailyNotification(String jobTag, int hour) {
        DailyJob.schedule(new JobRequest.Builder(jobTag)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true), TimeUnit.HOURS.toMillis(hour), TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(5));
    }

    @Override
    protected DailyJob.DailyJobResult onRunDailyJob(Job.Params params) {
        Intent intent = new Intent(getContext(), DailyNotificationService.class);
        int hour;
        // The hour comes from the tag, not from the scheduled time, so the tag and the hour given
        // at scheduling must agree. An unknown tag falls back to 6.
        switch (params.getTag()) {
            case "DailyNotificationJob_1":
                hour = 6;
                break;
            case "DailyNotificationJob_2":
                hour = 12;
                break;
            case "DailyNotificationJob_3":
                hour = 18;
                break;
            default:
                hour = 6;
                break;
        }
        intent.putExtra("HOUR_OF_DAY", hour);
        // JobIntentService requires every piece of work for the same service class to use the same
        // job id, here 122.
        JobIntentService.enqueueWork(getContext(), DailyNotificationService.class, 122, intent);
        return DailyJob.DailyJobResult.SUCCESS;
    }
}
