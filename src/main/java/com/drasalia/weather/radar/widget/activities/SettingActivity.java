/*
 * Settings screen shown until the user confirms it once; after that, launches go straight to
 * MainActivity. onCreate starts a background country-code lookup and forwards to MainActivity when
 * the remember flag is stored. Otherwise it starts onboarding and wires toggles whose listeners
 * only write into a Settings object. Defaults come from the device time and date formats and from
 * the IP-location response handled in onSuccess, which can check the Fahrenheit toggle. Tapping
 * Done writes every setting to preferences, sets the remember flag, schedules or cancels the
 * alarms behind the daily and ongoing notifications, clears the weather caches and finishes.
 */
package com.drasalia.weather.radar.widget.activities;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.AppLinks;
import com.drasalia.weather.radar.widget.helpers.CountryCodes;
import com.drasalia.weather.radar.widget.helpers.DateFormats;
import com.drasalia.weather.radar.widget.helpers.LocationHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.LocationNetwork;
import com.drasalia.weather.radar.widget.models.Settings;
import com.drasalia.weather.radar.widget.models.WindSpeed;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.request.CurrentLocationRequest;
import com.drasalia.weather.radar.widget.request.HttpClient;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.service.AlarmService;
import com.drasalia.weather.radar.widget.receiver.AlarmOngoingNotification;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SettingActivity extends BaseActivity {
    /**
     * Kept as fields because setDefaultTimeFormat, onSuccess and onActivityResult change their
     * state after onCreate.
     */
    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle;

    private TextView windSpeedText;
    private View windSpeedLayout;
    /**
     * Holds the choices made on this screen; nothing in it reaches preferences until Done is
     * tapped.
     */
    private Settings settings = new Settings();
    private LocationHelper notificationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start into a task where this activity is not the root finishes at once,
        // leaving the task's existing screens in front.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_setting);
        AppLinks.storePath = "";
        // The flag defaults to true, so default news is seeded on the first launch only and the
        // flag is then cleared.
        if (PreferenceHelper.getBoolean(getContext(), "KEY_FIRST_APP_INSTALLED", true)) {
            NewsHelper.seedDefaultNews(getContext());

            PreferenceHelper.saveBoolean(getContext(), "KEY_FIRST_APP_INSTALLED", false);
        }
        // Started before the remember check, so the lookup also runs on launches that forward
        // straight to MainActivity.
        loadCountryCode();
        // When forwarded, the activity has already finished, and nothing below may run.
        if (openMainIfRemembered()) return;

        notificationHelper = new LocationHelper(getContext());
        TextView tvDone = (TextView) findViewById(R.id.tvDone);

        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
        ToggleButton dailyNotificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        // Runs after the toggles are found but before their listeners are attached, so
        // setDefaultTimeFormat must set settings itself as well as checking the toggle.
        setDefaultTimeFormat();
        setDefaultDateFormat();

        // The unit is stored as the enum's string form, with Kmh as the default; WindSpeed.valueOf
        // throws on a string that matches no constant name.
        String savedWsStr = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        String wsStr = WeatherUtils.formatWindSpeed(getContext(), WindSpeed.valueOf(savedWsStr));
        windSpeedText.setText(wsStr);

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning lock screen on asks for location permission when it is missing, but
                // records the choice at once. If the permission is still missing when result 1102
                // arrives, onActivityResult unchecks the toggle, which runs this listener again
                // with false.
                if (isChecked && !WeatherUtils.hasLocationPermission(SettingActivity.this)) {
                    WeatherUtils.requestLocationPermission(SettingActivity.this);
                }
                settings.isLockScreen = isChecked;
            }
        });

        CompoundButton.OnCheckedChangeListener dailyNotificationListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        };
        dailyNotificationToggle.setOnCheckedChangeListener(dailyNotificationListener);


        CompoundButton.OnCheckedChangeListener ongoingNotificationListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        };
        ongoingNotificationToggle.setOnCheckedChangeListener(ongoingNotificationListener);

        // With notifications disabled, both notification toggles ignore taps, so their flags keep
        // the values Settings starts with.
        if (notificationHelper.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity is started before anything is saved; the writes below still run
                // because finish() comes last.
                Intent intent = new Intent(getContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);

                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // With KEY_REMEMBER stored as "true", openMainIfRemembered forwards every later
                // launch of this screen to MainActivity. Some settings are stored as
                // "true"/"false" strings and others as booleans, so each key must be read back
                // with the matching type.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getCurrentActivity());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getCurrentActivity());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                // Notification alarms are scheduled or cancelled only while notifications are
                // enabled; otherwise the same toast is shown once for each of the two kinds.
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyNotifications();
                    } else {
                        cancelDailyNotifications();
                    }
                } else
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                if (notificationHelper.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        scheduleOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();

                WeatherRegistry.ForecastObserver.clearCache();
                WeatherRegistry.CurrentWeatherObserver.clearCache();
                WeatherRegistry.AlertObserver.clearCache();
                finish();
            }
        });

        // Sent once, so a Fahrenheit country checks the temperature toggle only as its default and
        // a later resume keeps the user's choice.
        new CurrentLocationRequest(this).execute(this);
    }

    @SuppressLint("CheckResult")
    public void loadCountryCode() {
        // The lookup runs on the IO scheduler, and its value comes back on the main thread to
        // onCountryCodeLoaded, which ignores it, so the stored preference is the only effect. The
        // subscription is not kept, hence the suppressed CheckResult, and it is not disposed when
        // the activity ends.
        Observable.create(emitter -> fetchCountryCode(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(value -> onCountryCodeLoaded(value));
    }

    // Looks up the country code for the device's IP address and stores it.
    private void fetchCountryCode(ObservableEmitter emitter) {
        // Only a non-empty response is stored. The emitted value is the lower-cased code, or "" on
        // any exception, including a null response reaching toLowerCase(). onComplete() is called
        // on both paths.
        try {

            HttpClient requestSync = new HttpClient();
            // A blocking request, fit only for the background thread that loadCountryCode runs
            // this on.
            String countryCode = requestSync.get("http://gsp1.apple.com/pep/gcc");
            if (countryCode != null && !countryCode.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
            }

            emitter.onNext(countryCode.toLowerCase());
        } catch (Exception e) {
            emitter.onNext("");
        }

        emitter.onComplete();

    }

    private static void onCountryCodeLoaded(Object o) {

    }

    /**
     * The device's time format is applied to the current time, and a space in the trimmed result
     * marks a 12-hour format. So "3:45 PM" turns the 12-hour toggle on, while "15:45" leaves it
     * off. Failures are only logged, and the default stays.
     */
    public void setDefaultTimeFormat() {
        String defaultTimeFormat;
        try {
            java.text.DateFormat format = DateFormat.getTimeFormat(getApplicationContext());
            defaultTimeFormat = format.format(System.currentTimeMillis()).trim();
            if (defaultTimeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                this.timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setDefaultDateFormat() {
        try {
            String deviceDF = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            // An empty device date-format setting falls back to the locale's medium date format;
            // otherwise that setting is used as a SimpleDateFormat pattern.
            java.text.DateFormat defaultDateFormat = TextUtils.isEmpty(deviceDF) ? DateFormat.getMediumDateFormat(getApplicationContext()) : new SimpleDateFormat(deviceDF);
            String currentDate = defaultDateFormat.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentDate);

            // Store the first known pattern that renders today's date like the device does.
            for (int i = 0; i < DateFormats.patterns.length; i++) {
                // Patterns are compared through their output for today. When day and month have
                // the same number, patterns differing only in their order both match, and the one
                // listed first is stored. With no match, DATE_FORMAT keeps whatever it held.
                String currentGuessDate = UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.patterns[i]).trim();
                if (currentGuessDate.equals(currentDate)) {
                    SharedPreference.setString(SettingActivity.this, "DATE_FORMAT", DateFormats.patterns[i]);
                    DebugLog.loge("Date pattern: " + DateFormats.patterns[i]);
                    return;
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void showWindSpeedDialog() {
        List<String> list = WindSpeed.getList(getContext());
        String savedWsStr = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        // The saved unit is matched against WindSpeed.values() order; with no match, the first
        // item stays selected.
        int selectedIdx = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (savedWsStr.equals(WindSpeed.values()[i].toString())) {
                selectedIdx = i;
            }
        }

        // Preselection uses WindSpeed.values() order, the list comes from WindSpeed.getList, and
        // onWindSpeedSelected maps positions 0 to 4 to fixed units, so all three orders must
        // agree.
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(list)
                .itemsCallbackSingleChoice(selectedIdx, (dialog, view, which, text) -> onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    /**
     * The chosen unit is saved and shown at once, not deferred to Done. Positions outside 0 to 4
     * change nothing. Returning true lets the dialog accept the selection.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {

        if (which == 0) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherUtils.formatWindSpeed(getContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherUtils.formatWindSpeed(getContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherUtils.formatWindSpeed(getContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherUtils.formatWindSpeed(getContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherUtils.formatWindSpeed(getContext(), WindSpeed.Fts));
        }
        return true;
    }

    public boolean openMainIfRemembered() {
        String reStr = PreferenceHelper.getStringKey("KEY_REMEMBER", this);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing key means
        // not remembered. When not remembered, onboarding starts and false is returned, so
        // onCreate goes on to build this screen.
        boolean remember = Boolean.parseBoolean(reStr);
        if (remember) {
            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity; NO_ANIMATION and
            // the zero transition below suppress the switch animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            SettingActivity.this.startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else
            WeatherUtils.startOnboarding(getContext());
        return remember;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        // Only the IP-location response containing "country_code" is parsed; any parse failure is
        // swallowed, and the toggle keeps its state.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                JsonObject jsonElement = gson.fromJson(response, JsonObject.class);
                Type locationType = new com.google.gson.reflect.TypeToken<LocationNetwork>() {
                }.getType();
                LocationNetwork location = gson.fromJson(jsonElement, locationType);
                String country_code = location.country_code;
                // Default to Fahrenheit for countries that use it.
                for (int i = 0; i < CountryCodes.fahrenheitCountryCodes.length; i++) {
                    if (CountryCodes.fahrenheitCountryCodes[i].equals(country_code)) {
                        settings.isTemperatureF = true;
                        // setChecked also runs the temperature listener, which sets the same flag
                        // again.
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < CountryCodes.celsiusCountryCodes.length; i++) {
                    if (CountryCodes.celsiusCountryCodes[i].equals(country_code))
                        break;

                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void scheduleOngoingNotification() {
        Intent alarmIntent = new Intent(getContext(), AlarmOngoingNotification.class);

        // The first broadcast is due immediately, then every 1,800,000 ms, which is 30 minutes.
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent.
        AlarmManager manager = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with this same broadcast intent is what cancelOngoingNotification must
        // rebuild to cancel this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getContext(), 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                1800000L, pendingIntent);
    }

    private void cancelOngoingNotification() {
        Intent alarmIntent = new Intent(getContext(), AlarmOngoingNotification.class);

        AlarmManager manager = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getContext(), 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // AlarmManager.cancel matches alarms by an equal intent and request code, so this fresh
        // PendingIntent still removes the alarm set by scheduleOngoingNotification.
        manager.cancel(pendingIntent);
    }

    private void scheduleDailyNotifications() {
        // Request codes 111, 112 and 113 give each daily slot its own PendingIntent;
        // cancelDailyNotifications must use the same three codes.
        scheduleAlarm(111, 6, 00, 00);
        scheduleAlarm(112, 12, 00, 00);
        scheduleAlarm(113, 18, 00, 00);
    }

    private void scheduleAlarm(int id, int hour, int min, int sec) {
        Intent alarmIntent = new Intent(getContext(), AlarmService.class);
        alarmIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, id, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Only hour, minute and second are replaced, so the date is today. A time that has
        // already passed starts tomorrow, as AlarmManager would deliver it at once.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        // Example: called at 14:00 for hour 12, today's 12:00 is already past, so the first run is
        // tomorrow at 12:00, then every 86,400,000 ms (one day) after that.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(Calendar.DATE, 1);
        }
        manager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                86400000L, pendingIntent);
    }

    private void cancelDailyNotifications() {
        // This intent has no HOUR_OF_DAY extra, but extras take no part in intent matching, so it
        // still matches each scheduled alarm.
        Intent alarmIntent = new Intent(this, AlarmService.class);
        AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 111, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(this, 112, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(this, 113, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pendingIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After request 1102 returns, the lock-screen toggle is unchecked if location permission
        // is still missing.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLocationPermission(this))
                lockScreenToggle.setChecked(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    synchronized protected void finishActivity() {
        // The superclass finishes only on the first call until onStop, but finish() here runs on
        // every call.
        super.finishActivity();
        finish();
    }
}
