/*
 * Asks OngoingNotificationService to start its notification work, with an empty intent, but only
 * when the ongoing-notification preference is on. Any exception is caught and logged, so a failure
 * never escapes onReceive.
 */
package com.drasalia.weather.radar.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.service.OngoingNotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            boolean ongoingNotification = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
            if (ongoingNotification) {
                OngoingNotificationService.startNotificationWork(context, new Intent());
            }
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

}
