/*
 * Restores the app's background features from saved preferences whenever this receiver is
 * triggered. It shows news if news is enabled and overlay permission is granted, and reschedules
 * the ongoing and daily notifications when their preferences are on. When the lock screen is
 * active it registers a runtime LockScreenReceiver. The lock-screen and location services are
 * started directly only below Android 8.0. All steps share one try block, so an exception in an
 * earlier step skips every later step.
 */
package com.drasalia.weather.radar.widget.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.service.LocationService;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class BootUpReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugLog.loge("BootUpReceiver");
        try {
            if (NewsHelper.isNewsEnabled(context)
                    && RuntimePermissions.checkOverlayPermission(context))
                NewsHelper.showNews(context);

            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                NotificationScheduler.scheduleOngoingNotification(context);
            }

            // The daily setting is stored as a string. Boolean.parseBoolean treats only "true" (in
            // any case) as on, and treats null or any other text as off.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context))) {
                NotificationScheduler.scheduleDailyNotification(context);
            }

            if (WeatherUtils.isLockScreenActive(context)) {
                registerLockScreenReceiver(context);
                // On Android 8.0 and later the lock-screen service is not started here. Only the
                // dynamic receiver is registered, and that receiver starts the service itself
                // later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent startServiceIntent = new Intent(context, ServiceLockScreen.class);
                    context.startService(startServiceIntent);
                }
            }

            // The location service is likewise started only below Android 8.0, and on every call,
            // with no preference check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent startServiceIntent = new Intent(context, LocationService.class);
                context.startService(startServiceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen on/off broadcasts are delivered only to receivers registered at runtime, which is why
     * a receiver is registered here instead of being relied on from the manifest.
     */
    private void registerLockScreenReceiver(Context context) {
        try {
            LockScreenReceiver mLockScreenReceiver;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            mLockScreenReceiver = new LockScreenReceiver();
            // It is registered on the application context, so the registration outlives this
            // short-lived receiver. A new LockScreenReceiver instance is created for each call.
            context.getApplicationContext().registerReceiver(mLockScreenReceiver, intentFilter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
