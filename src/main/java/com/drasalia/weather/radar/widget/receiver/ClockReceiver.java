/*
 * Refreshes the home-screen widgets off the main thread for every broadcast it receives. For
 * ACTION_TIME_TICK a second thread also updates the widgets, so each minute tick triggers two
 * widget updates. For the custom REFRESH_ONGOING_NOTIFICATION action it restarts the
 * ongoing-notification work instead.
 */
package com.drasalia.weather.radar.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.service.OngoingNotificationService;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    public ClockReceiver() {

    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        DebugLog.logd("ON_TICK");
        //check action refresh widget/notification
        new Thread(() -> refreshWeatherOnTick(context)).start();
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            new Thread(() -> refreshWeatherOnMinute(context)).start();
        } else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")) {
            OngoingNotificationService.startNotificationWork(context, new Intent());
        }
    }

    private static void refreshWeatherOnTick(Context context) {
        WeatherUtils.updateWidgets(context);
    }

    private static void refreshWeatherOnMinute(Context context) {
        WeatherUtils.updateWidgets(context);
    }

}
