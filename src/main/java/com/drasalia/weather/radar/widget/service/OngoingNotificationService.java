/*
 * Keeps an ongoing weather notification (id 1122) showing the clock time, the first saved address,
 * the temperature and a condition icon. A job run calls refreshWeather, which loads the cached
 * weather for that address and draws the notification at once. If the cache is younger than 15
 * minutes it finishes after a short delay; otherwise it posts a network request on the handler.
 * onHandleWork spins while the volatile refreshing flag is true, so the job stays alive until a
 * handler callback clears it. updateNotification reads the shared fields weatherData,
 * formattedAddress and refreshing, so callers set them before redrawing.
 */
package com.drasalia.weather.radar.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.activities.SettingActivity;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.Currently;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.receiver.ClockReceiver;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.WeatherRequest;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, RequestListener {
    /**
     * Cached or freshly parsed weather; while null the notification shows "--" and the cloudy
     * icon.
     */
    private WeatherEntity weatherData;
    /**
     * Reset to null at the start of each refresh; onSuccess reads it to save fetched data under
     * this address's id.
     */
    private Address address = new Address();
    /**
     * Only assigned when the address has a geometry and location, so otherwise it keeps its
     * earlier value, which may be null.
     */
    private String formattedAddress;
    /**
     * Written by callbacks on the handler's thread and read by the worker thread looping in
     * onHandleWork, hence volatile; it also chooses between the spinner and the refresh button.
     */
    private volatile boolean refreshing = false;
    /**
     * Created while the service is constructed, which Android does on the main thread, so posted
     * steps run there rather than on the job's worker thread.
     */
    private Handler handler = new Handler();

    public static void startNotificationWork(Context context, Intent intent) {
        // JobIntentService needs the same job id (121) for every enqueue of this class.
        enqueueWork(context, OngoingNotificationService.class, 121, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // refreshing only becomes true when the address has a location, so with no address or no
        // geometry the loop below ends immediately.
        refreshWeather();
        while (refreshing) {
            /* wait */
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the chosen locale so resources and getString use that
        // language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    public void refreshWeather() {
        try {
            // Cleared first so that a missing or empty address list reaches the null check and
            // cancels the notification.
            address = null;
            List<Address> addresses = ApplicationModules.getAddressList(this);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
            if (address == null) {
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }
            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                formattedAddress = address.getFormatted_address();
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                // Cache lookup keyed by the address id, the same key onSuccess saves under.
                weatherData = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
                // Set before any redraw so the notification shows the spinner and onHandleWork
                // keeps waiting.
                refreshing = true;
                if (weatherData != null) {
                    updateNotification();
                    long updatedTime = weatherData.getUpdatedTime();
                    long currentTime = System.currentTimeMillis();
                    // 15 * 60 * 1000 = 900000 ms; data saved 10 minutes ago is reused and the job
                    // finishes after 1.5 s, while data 20 minutes old falls through to a network
                    // request.
                    if (currentTime - updatedTime < 15 * 60 * 1000L) {
                        DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        handler.postDelayed(() -> finishRefresh(), 1500L);
                        return;
                    }
                } else {
                    // With no cache the notification is drawn with placeholders before the request
                    // starts.
                    updateNotification();
                }
                handler.post(() -> requestWeatherAt(lat, lng));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag here lets the onHandleWork loop end after any exception.
            refreshing = false;
            updateNotification();
            stopSelf();
        }
    }

    /**
     * Clears the flag so onHandleWork returns, then redraws with the refresh button visible.
     */
    private void finishRefresh() {
        refreshing = false;
        updateNotification();
        stopSelf();
    }

    private void requestWeatherAt(final double lat, final double lng) {
        // Tagged NOTIFI_TEMP_WEATHER because onSuccess only handles that type.
        WeatherRequest weatherRequest = new WeatherRequest(RequestType.NOTIFI_TEMP_WEATHER, this);
        weatherRequest.requestWeather(lat, lng, -1L);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // When notifications are turned off the existing one is cancelled and nothing is drawn.
        if (!WeatherUtils.isNotificationEnabled(this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        // Used only to translate the weather summary text.
        Context localizedContext = LocaleHelper.applyLocale(this);

        android.app.Notification.Builder builder = new android.app.Notification.Builder(this);
        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.layout_custom_notification);
        long time = System.currentTimeMillis();
        String timeFormat = UtilsLib.getDateTime(time, "HH:mm");
        // The 12-hour setting replaces the 24-hour text, e.g. 14:05 becomes "02:05 PM".
        timeFormat = is12HourFormat() ?
                UtilsLib.getDateTime(time, "hh:mm a") : timeFormat;
        contentView.setTextViewText(R.id.tv_time_system, timeFormat);
        contentView.setTextViewText(R.id.tv_address_name, formattedAddress);
        int temp;
        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();

            String tempText;
            int negativeFahrenheitBase = 140;
            boolean enableFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                    "KEY_FAHRENHEIT_TEMPERATURE", this));
            // negative temperatures are mapped to icon levels above the positive range
            if (enableFahrenheit) {
                // The Fahrenheit branch uses the raw temperature, while the Celsius branch
                // converts it, so the stored value is treated as Fahrenheit.
                temp = (int) Math.round(currently.getTemperature());
                tempText = temp + "°F" + " (" + WeatherUtils.translateSummary(currently.getSummary(), localizedContext)
                        + ")";
                if (temp <= -1 && temp >= -130) {
                    // Example: -5°F gives level 140 - (-5) = 145; -1 to -130 maps to 141 to 270,
                    // and values below -130 stay negative.
                    temp = negativeFahrenheitBase - temp;
                }
            } else {
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                tempText = temp + "°C" + " (" + WeatherUtils.translateSummary(currently.getSummary(), localizedContext)
                        + ")";
                if (temp <= -1 && temp >= -60) {
                    // Example: -5°C gives level 60 - (-5) = 65; -1 to -60 maps to 61 to 120.
                    temp = 60 - temp;
                }
            }

            if (enableFahrenheit) {
                // The second argument is the drawable level, which selects the frame of a
                // level-list icon.
                builder.setSmallIcon(R.drawable.temp_image_f, temp);
            } else {
                builder.setSmallIcon(R.drawable.temp_image_c, temp);
            }

            // The large image comes from both the summary and the icon code.
            int icon = WeatherUtils.getWeatherIcon(currently.getSummary(), currently.getIcon(), false);
            contentView.setTextViewText(R.id.tv_temperature, tempText);
            contentView.setImageViewResource(R.id.iv_large_weather, icon);
        } else {
            contentView.setTextViewText(R.id.tv_temperature, "--");
            contentView.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
            builder.setSmallIcon(R.drawable.ic_cloudy_min);
        }
        Intent intent = new Intent(this, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping the notification opens SettingActivity; FLAG_UPDATE_CURRENT replaces the extras
        // of a matching existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // The refresh button sends REFRESH_ONGOING_NOTIFICATION to ClockReceiver rather than
        // calling this service directly.
        Intent refreshIntent = new Intent(this, ClockReceiver.class);
        refreshIntent.setAction("REFRESH_ONGOING_NOTIFICATION");
        PendingIntent pendingRefreshIntent = PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_refresh_notification, pendingRefreshIntent);

        builder.setAutoCancel(true);
        builder.setContent(contentView);
        // Ongoing together with FLAG_NO_CLEAR below keeps swipe and "clear all" from removing the
        // notification.
        builder.setOngoing(true);

        // While refreshing, the button is hidden and its animated counterpart is shown in the same
        // spot.
        if (refreshing) {
            contentView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
            contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
        } else {
            contentView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
            contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotificationManager != null;
        // On Android O and later a channel is required; creating an existing channel id again does
        // not reset its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "weather_ongoing_notification";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.txt_notification), NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        android.app.Notification notification = builder.build();
        notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
        // Uses the same id 1122 that the cancel calls use.
        mNotificationManager.notify(1122, notification);
    }

    public boolean is12HourFormat() {
        // Any value other than "true" (ignoring case) gives the 24-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Cleared before the redraw so the refresh button returns and onHandleWork's loop ends.
        refreshing = false;
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // If parsing yields null the redraw falls back to placeholders and nothing is saved.
            weatherData = WeatherUtils.parseWeatherData(response);
            updateNotification();
            if (weatherData != null) {
                // The timestamp is set after drawing; saving under the address id lets the next
                // run within 15 minutes reuse this data.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // After 1 s on the handler's thread, clears the flag and redraws with the data already
        // held.
        handler.postDelayed(() -> retryWeatherAfterError(), 1000L);
    }

    private void retryWeatherAfterError() {
        refreshing = false;
        updateNotification();
    }

    @Override
    public void onFailure(RequestType requestType, int code, String msg) {
        handler.postDelayed(() -> finishAfterFailure(), 1000L);
    }

    private void finishAfterFailure() {
        refreshing = false;
        updateNotification();
    }
}
