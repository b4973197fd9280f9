/*
 * A JobIntentService version of the daily weather notification. It handles an HOUR_OF_DAY extra
 * the same way AlarmService does, but formats times with Joda-Time. onHandleWork proceeds only in
 * the first five minutes of the requested hour, and only when today's date plus hour differs from
 * the shared DAILY_NOTIFICATION_FLAG. It writes that flag before loadWeather runs. Cached weather
 * for the chosen address is shown first. If the cache is 15 minutes old or more, a request is
 * posted to the handler, and onSuccess replaces notification 1100 and stores the result.
 */
package com.drasalia.weather.radar.widget.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.Preference;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.Currently;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.WeatherRequest;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, RequestListener {

    /**
     * Reset and chosen in loadWeather. onSuccess needs it again, after the request returns, to
     * save the weather under that address id.
     */
    private Address address;
    /**
     * Cached weather first, then the parsed reply. showNotification reads it and skips posting
     * when it is null.
     */
    private WeatherEntity weather;
    private String formattedAddress;
    /**
     * Today's date in dd/MM/yyyy plus the requested hour. It shares its preference key with
     * AlarmService, so a slot sent by either service is skipped by both.
     */
    private String lastNotifiedSlot;
    /**
     * Constructed with no looper argument, so it posts to the thread that creates the service
     * rather than the background thread onHandleWork runs on.
     */
    private Handler handler;

    public DailyNotificationService() {
        super();
        handler = new Handler();
        address = new Address();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.loge("");
        // JobIntentService passes the enqueued intent here, so only the extras are checked. Work
        // without HOUR_OF_DAY does nothing.
        if (intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour = Integer.parseInt(formatDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(formatDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            lastNotifiedSlot = formatDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
            // Example: with hour 18, work at 18:00 through 18:05 continues, while work at 18:06 or
            // 17:59 returns without a notification.
            if (hour == currentHour && currentMinutes <= 5) {
                String lastSentTime = SharedPreference.getString(this,
                        "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.DAILY_NOTIFICATION_FLAG", "");
                // The flag is saved before loading, so a later job in the same slot is skipped
                // even if this load fails or shows nothing.
                if (!lastSentTime.equals(lastNotifiedSlot)) {
                    SharedPreference.setString(this,
                            "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.DAILY_NOTIFICATION_FLAG",
                            lastNotifiedSlot);
                    loadWeather();
                }
            }
        }
    }

    /**
     * Formats the millisecond instant with a Joda pattern in the formatter's default time zone.
     * Callers parse "HH" and "mm" as ints and use "dd/MM/yyyy" for the slot.
     */
    private String formatDateTime(long time, String pattern) {
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(pattern);
        dateFormatter.withLocale(Locale.ENGLISH);
        return dateFormatter.print(time);
    }

    private void showNotification() {
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // The raw temperature is passed through toCelsius for the default text and shown
            // unconverted for °F, so it is handled as Fahrenheit.
            String temp = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "°C" +
                    " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";

            // The Fahrenheit preference is a string. Anything other than "true" keeps the Celsius
            // text.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temp = Math.round(currently.getTemperature()) + "°F" +
                        " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }
            int weatherIconRes = WeatherUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), true);
            String color = "#ffffff";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentIntent(PendingIntent.getActivity(
                                    this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                            .setContentTitle(formattedAddress)
                            .setContentText(temp)
                            .setColor(Color.parseColor(color))
                            .setSmallIcon(weatherIconRes);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Same channel id and importance as AlarmService. Creating an existing channel
                // again leaves a single channel.
                String channelId = "weather_daily_notification";
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        getString(R.string.txt_notification),
                        NotificationManager.IMPORTANCE_HIGH);
                mBuilder.setChannelId(channelId);
                assert notificationManager != null;
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = mBuilder.build();
            // This assignment replaces any flags set by the builder with auto-cancel alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            assert notificationManager != null;
            // Id 1100 is shared with AlarmService and with the cancel in loadWeather, so a newer
            // post always replaces the older one.
            notificationManager.notify(1100, notification);
        }
    }

    private void loadWeather() {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();

        // Cleared so that only a freshly chosen address is used. The current-location setting wins
        // over the saved list.
        address = null;

        if (currentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null
                && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }

        // Cancels the old notification only when no address was found. An address lacking a
        // location is just skipped.
        if (address == null) NotificationManagerCompat.from(this).cancel(1100);

        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {


            formattedAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lon = address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            // The notification shows cached weather right away, even if it is older than the
            // refresh limit.
            showNotification();
            // The limit is 15 * 60 * 1000 = 900000 ms. For example, data updated 10 minutes ago
            // returns here, while data from 20 minutes ago goes on to a fetch.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            if (WeatherUtils.isNetworkAvailable(this)) {
                // A fetch is posted only when a network is available. Otherwise the cached
                // notification stays as it is.
                handler.post(() -> fetchWeather(lat, lon));
            }
        }
    }

    private void fetchWeather(double lat, double lon) {
        WeatherRequest weatherRequest = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
        weatherRequest.requestWeather(lat, lon, 0L);
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String url) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // The reply is parsed and posted at once. Only a non-null result is time-stamped and,
            // when an address is known, saved under its id for the next freshness check.
            weather = WeatherUtils.parseWeather(result);
            showNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(DailyNotificationService.this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }


    /**
     * Request errors are dropped without changing the notification.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMsg) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("");
    }
}
