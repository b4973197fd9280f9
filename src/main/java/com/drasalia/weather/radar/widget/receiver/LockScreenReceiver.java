/*
 * Starts the weather lock-screen service in response to screen broadcasts, using audio focus on
 * the voice-call stream to decide when. If the lock-screen preference is off, the lock screen is
 * stopped and nothing else happens. Otherwise onReceive stores the AudioManager and requests focus
 * with a listener. An immediate grant starts the service. Later focus loss, duckable loss or
 * regain also start it, while a transient loss checks the audio mode after 100 ms and stops the
 * lock screen during ringing or a call.
 */
package com.drasalia.weather.radar.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.service.LockScreenService;
import com.utility.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and cleared by startLockScreenService after its extra focus request.
     * As a result, only the first service start after a broadcast repeats that request.
     */
    private AudioManager audioManager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }

        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        requestLockScreenFocus(context.getApplicationContext(), action);
    }

    private void startLockScreenService(Context context, String action) {
        if (context == null) return;
        try {
            DebugLog.loge("");
            Intent serviceIntent = new Intent(context, LockScreenService.class);
            // The service is started only when at least one saved address exists. With an empty
            // list, only the focus request below runs.
            if (!ApplicationModules.getAddressList(context).isEmpty()) {
                // From Android 8.0, a background start must use startForegroundService, and the
                // service then has to call startForeground.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }
            if (audioManager != null) {
                // Takes focus again with no listener, then drops the AudioManager reference so
                // that later starts skip this step.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
                audioManager = null;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void requestLockScreenFocus(Context context, String action) {
        // The listener captures the context and action, so later focus changes can still start or
        // stop the lock screen long after onReceive has returned.
        if (audioManager.requestAudioFocus(focusChange -> {
                    onFocusChanged(context, action, focusChange);
                },
                AudioManager.STREAM_VOICE_CALL,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            startLockScreenService(context, action);
    }

    private void onFocusChanged(Context context, String action, int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

            startLockScreenService(context, action);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // A new single-thread scheduler is created for each transient loss. The 100 ms delay
            // lets the audio mode settle before it is read.
            Executors.newSingleThreadScheduledExecutor()
                    .schedule(() -> handleDeferredMode(context), 100, TimeUnit.MILLISECONDS);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            startLockScreenService(context, action);

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            startLockScreenService(context, action);
        }
    }

    private void handleDeferredMode(Context context) {
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        // Only ringtone and in-call modes stop the lock screen. Any other mode leaves it as it is.
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                WeatherUtils.stopLockScreen(context);
                break;
        }
    }
}
