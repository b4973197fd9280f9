/*
 * onCreate registers the receiver only when the lock-screen preference is on; otherwise the
 * service stops itself at once. onStartCommand moves the service to the foreground only if that
 * receiver exists, and onDestroy unregisters it. The receiver field is the shared state that ties
 * the three together.
 */
package com.drasalia.weather.radar.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.receiver.LockScreenReceiver;

/**
 * Keeps a LockScreenReceiver registered while the lock screen is enabled: screen on/off reach
 * only receivers registered at run time. From Android O it runs in the foreground, so it is not
 * stopped once the app is in the background.
 */
public class ServiceLockScreen extends Service {
    /**
     * Null when the preference was off at creation, and again after onDestroy; the null checks
     * below rely on this.
     */
    private LockScreenReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!PreferenceHelper.isLockScreenEnable(this)) {
            stopSelf();
            // Returning here skips registration and leaves receiver null, which onStartCommand and
            // onDestroy both check.
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // USER_PRESENT is added next to the screen events so the receiver also learns when the
        // device is unlocked.
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        receiver = new LockScreenReceiver();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Skipped while the service is stopping itself; below Android O the service is never moved
        // to the foreground.
        if (receiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // checks the preference again.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        // The lock screen's own channel; creating it again leaves it as it is.
        NotificationChannel channel = new NotificationChannel("weather_lock_screen",
                "Lock Screen Service", NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Uses the channel id created just above; the two id strings must stay identical.
        Notification notification = new Notification.Builder(this, "weather_lock_screen")
                .setOngoing(true)
                .setContentTitle(getString(com.utility.R.string.app_name))
                .setContentText(getString(R.string.txt_lock_screen))
                .setSmallIcon(R.drawable.ic_lock)
                .build();
        // startForeground needs a non-zero id; because the same id is used on every start command,
        // repeated calls update one notification.
        startForeground(1339, notification);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // Unregistering a receiver that was never registered throws, which is why this runs
            // only when receiver is set.
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
