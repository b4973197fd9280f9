/*
 * Runs a periodic job, every 15 minutes with a 5-minute flex and network required, that starts
 * OngoingNotificationService only when a network is available. The fixed tag ties scheduling,
 * cancelling and AppJobCreator together.
 */
package com.drasalia.weather.radar.widget.jobs;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.service.OngoingNotificationService;

import java.util.concurrent.TimeUnit;

public class OngoingNotificationJob extends Job {

    @Override
    protected Job.Result onRunJob(Job.Params params) {

        // Returns FAILURE without starting the service when no network is available.
        if (WeatherUtils.isNetworkAvailable(getContext())) {
            OngoingNotificationService.startNotificationWork(getContext(), new Intent());
            return Job.Result.SUCCESS;
        }

        return Job.Result.FAILURE;
    }

    public static void scheduleOngoingNotification() {

        // 15 minutes is the shortest period android-job allows for periodic jobs.
        new JobRequest.Builder("job_ongoing_notification_tag")
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build().schedule();
    }

    public static void cancelOngoingNotification() {
        JobManager.instance().cancelAllForTag("job_ongoing_notification_tag");
    }
}
