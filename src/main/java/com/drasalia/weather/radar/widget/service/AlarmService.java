/*
 * Posts a once-per-slot daily weather notification when started with an HOUR_OF_DAY extra.
 * onHandleIntent lets work through only in the first five minutes of that hour, and only if the
 * "date hour" slot differs from the one stored in SharedPreference. It records the slot before
 * loading. loadWeather picks the saved current-location address or the first saved address, then
 * shows cached weather at once. If the cache is 15 minutes old or more, it posts a network request
 * to the handler. onSuccess parses the reply, refreshes the same notification id 1100 and saves
 * the weather under the address id.
 */
package com.drasalia.weather.radar.widget.service;

import android.app.IntentService;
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

public class AlarmService extends IntentService implements Response.ErrorListener, RequestListener {

    /**
     * The channel id used on Android 8.0 and later. It matches the id DailyNotificationService
     * uses, so both post to the same channel.
     */
    private static String channelId = "weather_daily_notification";
    private static int channelImportance = NotificationManager.IMPORTANCE_HIGH;
    /**
     * Replaced in loadWeather and read again in onSuccess, so the fetched weather is saved under
     * the address that triggered the request.
     */
    private Address address;
    private String formattedAddress;
    /**
     * Holds the cached weather first and then the parsed reply. showNotification reads it and does
     * nothing while it is null.
     */
    private WeatherEntity weather;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service. Posted
     * fetches therefore run there, not on the IntentService worker thread.
     */
    private Handler handler;
    /**
     * The requested hour prefixed by today's date. For hour 7 this gives today's "dd/MM/yyyy"
     * followed by " 7", which is compared with the stored flag.
     */
    private String lastNotifiedSlot;

    public AlarmService() {
        super("AlarmService");
        address = new Address();
        handler = new Handler();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
                int hour = intent.getExtras().getInt("HOUR_OF_DAY");
                // Parsing "HH" and "mm" yields plain ints. "07" becomes 7, so it compares directly
                // with the extra.
                int currentHour = Integer.parseInt(UtilsLib.getDateTime(
                        System.currentTimeMillis(), "HH"));
                int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(
                        System.currentTimeMillis(), "mm"));
                DebugLog.loge("hour: " + hour);
                DebugLog.loge("currentHour: " + currentHour);
                DebugLog.loge("currentMinutes: " + currentMinutes);
                lastNotifiedSlot = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
                // Example: with HOUR_OF_DAY 7, a delivery at 07:03 passes, while one at 07:06 or
                // at 08:00 is dropped.
                if (hour == currentHour && currentMinutes <= 5) {
                    String lastSentTime = SharedPreference.getString(this,
                            "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.DAILY_NOTIFICATION_FLAG", "");
                    // A second delivery in the same slot sees the stored flag and is skipped.
                    // Because the flag is written before loading, a load that shows nothing still
                    // counts as sent.
                    if (!lastSentTime.equals(lastNotifiedSlot)) {
                        SharedPreference.setString(this,
                                "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.DAILY_NOTIFICATION_FLAG",
                                lastNotifiedSlot);
                        loadWeather();
                    }
                }
            }
        }
    }

    private void showNotification() {
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // The °C text converts the raw value with toCelsius, while the °F branch shows it
            // unconverted. The stored temperature is therefore handled as Fahrenheit.
            String temp = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "°C" +
                    " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";

            // The unit preference is stored as a string. Only "true" switches the text to °F, and
            // the icon is chosen the same way in either case.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temp = Math.round(currently.getTemperature()) + "°F" +
                        " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }
            int weatherIconRes = WeatherUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), true);
            String color = "#ffffff";
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentIntent(PendingIntent.getActivity(
                                    this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                            .setContentTitle(formattedAddress)
                            .setContentText(temp)
                            .setColor(Color.parseColor(color))
                            .setSmallIcon(weatherIconRes);

            // The channel is created on every notification. The platform keeps an existing channel
            // with the same id, so this does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        getString(R.string.txt_notification),
                        channelImportance);
                mBuilder.setChannelId(channelId);
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = mBuilder.build();
            // Assigning flags overwrites whatever the builder set, leaving only auto-cancel, so
            // the notification is dismissed on tap.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1100 makes each post replace the previous one, and it is the id
            // loadWeather cancels when no address exists.
            notificationManager.notify(1100, notification);
        }
    }

    private void loadWeather() {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();

        // Cleared first, so a failed lookup leaves null instead of the address from the
        // constructor or an earlier run.
        address = null;

        if (currentLocation) {
            // The TypeToken gives the Address type needed to deserialize the stored object.
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null
                && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }
        // With no address, any notification shown earlier is removed. An address without geometry
        // or location leaves it in place.
        if (address == null) NotificationManagerCompat.from(this).cancel(1100);
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lon = address.getGeometry().getLocation().getLng();
            // Cached weather is shown before its age is checked, so even stale data appears while
            // a refresh is pending.
            weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            showNotification();
            // 15 * 60 * 1000 = 900000 ms. Weather updated less than 15 minutes ago ends the run
            // without a request.
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            if (WeatherUtils.isNetworkAvailable(this)) {

                // Without a network connection nothing is fetched, and the notification keeps the
                // cached data.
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
            // A reply that parses to null shows nothing and is not saved. A parsed reply is
            // stamped with the current time so the next run's 15-minute check can use it.
            weather = WeatherUtils.parseWeather(result);
            showNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(AlarmService.this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }

    /**
     * Errors are ignored, which leaves whatever notification the cached data produced.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMsg) {
    }

}
