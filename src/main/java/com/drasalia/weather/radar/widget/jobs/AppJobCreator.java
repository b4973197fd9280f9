/*
 * Maps job tags to android-job Job instances: the three daily tags all produce a
 * DailyNotificationJob, and the ongoing tag produces an OngoingNotificationJob.
 */
package com.drasalia.weather.radar.widget.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "DailyNotificationJob_1":
            case "DailyNotificationJob_2":
            case "DailyNotificationJob_3":
                return new DailyNotificationJob();
            case "job_ongoing_notification_tag":
                return new OngoingNotificationJob();
        }
        // For any other tag it returns null, meaning this creator does not handle that tag.
        return null;
    }
}
