/*
 * Gathers unit converters, label lookups and small Android helpers used by screens, widgets and
 * notifications. Unit text methods read the user's unit from preferences on every call, convert
 * from the forecast's units and round. Icon, background, moon and summary lookups find an index in
 * one table and read the same index from parallel resource tables. The widget helpers walk
 * WIDGET_PROVIDERS, and the progress-dialog methods share one static dialog, the only state kept
 * here.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.models.LiveBackgroundRes;
import com.drasalia.weather.radar.widget.models.Precipitation;
import com.drasalia.weather.radar.widget.models.Pressure;
import com.drasalia.weather.radar.widget.models.WindSpeed;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.service.LockScreenService;
import com.drasalia.weather.radar.widget.widgets.WidgetAddressNavigator;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_4x1;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_4x2;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_4x3;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_5x3;
import com.drasalia.weather.radar.widget.widgets.WidgetProvider_5x4;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x1;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x2;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x3;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_4x4;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x1;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x2;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x3;
import com.drasalia.weather.radar.widget.widgets.transparent.WidgetTransparentProvider_5x4;
import com.evernote.android.job.JobManager;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Shared helpers. Forecast values arrive in forecast.io "us" units (°F, mph, hPa, in/h) and are
 * converted to the units the user stored. Callers name one behaviour differently from file to
 * file; each behaviour has one body and its other names delegate to it.
 */
public class WeatherUtils {

    /** The forecast "icon" values, in the order of the drawable tables below. */
    private static final String[] ICONS = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog",
            "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
    /**
     * Read at the position found in ICONS, so its ten entries must line up with ICONS; adding an
     * icon means adding to ICONS and all three drawable tables.
     */
    private static final int[] ICONS_MAX = {R.drawable.ic_clear_day_max, R.drawable.ic_clear_night_max,
            R.drawable.ic_rain_max, R.drawable.ic_snow_max, R.drawable.ic_sleet_max, R.drawable.ic_wind_max,
            R.drawable.ic_fog_max, R.drawable.ic_cloudy_max, R.drawable.ic_partly_cloudy_day_max,
            R.drawable.ic_partly_cloudy_night_max};
    /**
     * The small set, used when getWeatherIcon is called with large false.
     */
    private static final int[] ICONS_MIN = {R.drawable.ic_clear_day_min, R.drawable.ic_clear_night_min,
            R.drawable.ic_rain_min, R.drawable.ic_snow_min, R.drawable.ic_sleet_min, R.drawable.ic_wind_min,
            R.drawable.ic_fog_min, R.drawable.ic_cloudy_min, R.drawable.ic_partly_cloudy_day_min,
            R.drawable.ic_partly_cloudy_night_min};
    /**
     * Same order as ICONS; getBackgroundRes reads it by that index.
     */
    private static final int[] BACKGROUNDS = {R.drawable.bg_clear_day, R.drawable.bg_clear_night,
            R.drawable.bg_rain, R.drawable.bg_snow, R.drawable.bg_sleet, R.drawable.bg_wind, R.drawable.bg_fog,
            R.drawable.bg_cloudy, R.drawable.bg_partly_cloudy_day, R.drawable.bg_partly_cloudy_night};

    /** Moon phases from new moon (0) through full moon (0.5), in eighths of the lunation. */
    private static final int[] MOON_PHASE_TEXTS = {R.string.moon_new, R.string.moon_waxing_crescent,
            R.string.moon_first_quarter, R.string.moon_waxing_gibbous, R.string.moon_full,
            R.string.moon_waning_gibbous, R.string.moon_last_quarter, R.string.moon_waning_crescent};
    /**
     * Read at the same index as MOON_PHASE_TEXTS, so the two tables must stay in step.
     */
    private static final int[] MOON_PHASE_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /** Compass points from north, clockwise, 45 degrees apart. */
    private static final int[] DIRECTIONS = {R.string.direction_n, R.string.direction_ne, R.string.direction_e,
            R.string.direction_se, R.string.direction_s, R.string.direction_sw, R.string.direction_w,
            R.string.direction_nw};

    /** forecast.io summaries that have a string resource, and those resources in the same order. */
    private static final List<String> SUMMARIES = Arrays.asList("Clear", "Partly Cloudy", "Mostly Cloudy",
            "Overcast", "Foggy", "Windy", "Breezy", "Humid", "Drizzle", "Light Rain", "Rain", "Heavy Rain",
            "Light Snow", "Snow", "Heavy Snow", "Sleet");
    /**
     * Read at the summary's index in SUMMARIES, so both lists need the same sixteen entries in the
     * same order.
     */
    private static final int[] SUMMARY_TEXTS = {R.string.summary_clear, R.string.summary_partly_cloudy,
            R.string.summary_mostly_cloudy, R.string.summary_overcast, R.string.summary_foggy,
            R.string.summary_windy, R.string.summary_breezy, R.string.summary_humid, R.string.summary_drizzle,
            R.string.summary_light_rain, R.string.summary_rain, R.string.summary_heavy_rain,
            R.string.summary_light_snow, R.string.summary_snow, R.string.summary_heavy_snow,
            R.string.summary_sleet};

    /**
     * Both updateWidgets and isWidgetEnabled walk this list; a provider left out is neither
     * redrawn nor counted.
     */
    private static final Class[] WIDGET_PROVIDERS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class,
            WidgetProvider_4x3.class, WidgetProvider_5x3.class, WidgetProvider_5x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    /**
     * The one dialog shared by showProgressDialog and dismissProgressDialog; null when none has
     * been shown or after dismissal.
     */
    private static MaterialDialog progressDialog;

    // region Units

    public static double toCelsius(double fahrenheit) {
        // For example, 212 °F gives 100 and 32 gives 0; the double arithmetic keeps fractions.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double fahrenheitToCelsius(double fahrenheit) { return toCelsius(fahrenheit); }

    public static double convertToCelsius(double fahrenheit) { return toCelsius(fahrenheit); }

    public static double convertTemperature(double fahrenheit) { return toCelsius(fahrenheit); }

    public static double toKmh(double mph) {
        // 1.609344 km per mile, so 10 mph gives 16.09.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        // 1609.344 m per 3600 s, so 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnot(double mph) {
        // 10 mph gives about 8.69 knots.
        return mph * 0.868976;
    }

    public static double toKnots(double mph) { return toKnot(mph); }

    public static double toFts(double mph) {
        // 5280 feet per mile over 3600 seconds, so 60 mph gives 88.
        return mph * 5280 / 3600;
    }

    public static double toFeetPerSecond(double mph) { return toFts(mph); }

    public static double toMillimeters(double inches) {
        // 0.1 in gives 2.54 mm.
        return inches * 25.4;
    }

    public static double toMmHg(double hPa) {
        // 1013.25 hPa gives about 760 mmHg.
        return hPa * 0.750062;
    }

    public static double toInHg(double hPa) {
        // 1013.25 hPa gives about 29.92 inHg.
        return hPa * 0.02953;
    }

    public static String getLabel(Context context, WindSpeed windSpeed) {
        // Mph, and any unit without a case, gets the miles label.
        switch (windSpeed) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getWindSpeedUnitName(Context context, WindSpeed windSpeed) { return getLabel(context, windSpeed); }

    public static String formatWindSpeed(Context context, WindSpeed windSpeed) { return getLabel(context, windSpeed); }

    public static String getLabel(Context context, Pressure pressure) {
        // mbar, and any unit without a case, gets the mbar label.
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPressureUnitName(Context context, Pressure pressure) { return getLabel(context, pressure); }

    public static String getLabel(Context context, Precipitation precipitation) {
        // Any value other than in, null included, gets the mm label.
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    public static String getPrecipitationUnitName(Context context, Precipitation precipitation) { return getLabel(context, precipitation); }

    /**
     * The stored unit defaults to km/h. A stored name that matches no unit shows the raw speed with
     * the miles label, as the inline copies of this text do.
     */
    public static String getWindSpeedText(Context context, double mph) {
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // Starts at Mph, so a stored name that matches no constant keeps the raw speed; the loop
        // then takes the constant whose name equals the stored text.
        WindSpeed windSpeed = WindSpeed.Mph;
        for (WindSpeed value : WindSpeed.values()) {
            if (value.toString().equals(unit)) {
                windSpeed = value;
            }
        }
        double speed;
        switch (windSpeed) {
            case Kmh:
                speed = toKmh(mph);
                break;
            case Ms:
                speed = toMs(mph);
                break;
            case Knot:
                speed = toKnot(mph);
                break;
            case Fts:
                speed = toFts(mph);
                break;
            default:
                speed = mph;
                break;
        }
        // Math.round gives a long, so no decimals show; for example, 10 mph with Kmh stored gives
        // 16.09 and prints "16" followed by the km label.
        return Math.round(speed) + " " + getLabel(context, windSpeed);
    }

    /**
     * The stored unit defaults to mbar. Only mmHg and inHg are converted; hPa and mbar show the raw
     * value.
     */
    public static String getPressureText(Context context, double hPa) {
        String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        // Starts at mbar, so an unknown stored name shows the raw hPa value.
        Pressure pressure = Pressure.mbar;
        for (Pressure value : Pressure.values()) {
            if (value.toString().equals(unit)) {
                pressure = value;
            }
        }
        // For example, 1013.25 with mmHg stored gives 760.0, printed as "760".
        double value = pressure == Pressure.mmHg ? toMmHg(hPa) : pressure == Pressure.inHg ? toInHg(hPa) : hPa;
        return Math.round(value) + " " + getLabel(context, pressure);
    }

    // endregion

    // region Weather texts

    public static String getUvIndexLevel(Context context, double uvIndex) {
        int level;
        // Each bound is exclusive: 2.99 is low, 3 is moderate, and 11 or more is extreme.
        if (uvIndex < 3) {
            level = R.string.uv_low;
        } else if (uvIndex < 6) {
            level = R.string.uv_moderate;
        } else if (uvIndex < 8) {
            level = R.string.uv_high;
        } else if (uvIndex < 11) {
            level = R.string.uv_very_high;
        } else {
            level = R.string.uv_extreme;
        }
        return context.getString(level);
    }

    public static String getUvLabel(Context context, double uvIndex) { return getUvIndexLevel(context, uvIndex); }

    /** The whole UV text, e.g. "6 (High)": the number is truncated, the level uses the raw value. */
    public static String getUvIndexText(Context context, double uvIndex) {
        // For example, 7.9 prints "7" but gets uv_high, because 7.9 is below 8.
        return (int) uvIndex + " (" + getUvIndexLevel(context, uvIndex) + ")";
    }

    public static String formatUvIndex(Context context, double uvIndex) { return getUvIndexText(context, uvIndex); }

    /** forecast.io leaves precipType out when nothing falls, so null and unknown types give "". */
    public static String getPrecipTypeText(Context context, String precipType) {
        // The literal comes first, so a null precipType compares false instead of throwing.
        if ("rain".equals(precipType)) {
            return context.getString(R.string.precip_rain);
        } else if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equals(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        return "";
    }

    public static String formatPrecipType(Context context, String precipType) { return getPrecipTypeText(context, precipType); }

    public static String getPrecipTypeLabel(Context context, String precipType) { return getPrecipTypeText(context, precipType); }

    /** Rows show a type icon even with no precipitation, so null and unknown types get the rain icon. */
    public static int getPrecipTypeIcon(String precipType) {
        if ("snow".equals(precipType)) {
            return R.drawable.ic_precip_snow;
        } else if ("sleet".equals(precipType)) {
            return R.drawable.ic_precip_sleet;
        }
        return R.drawable.ic_precip_rain;
    }

    public static int getPrecipTypeIconRes(String precipType) { return getPrecipTypeIcon(precipType); }

    public static String getWindDirection(double bearing, Context context) {
        // Wraps the bearing into 0 to 360, divides by 45 and rounds. 350 gives 7.78, rounds to 8,
        // and % 8 turns that into 0, north. -90 wraps to 270, index 6, west.
        int index = (int) Math.round((((bearing % 360) + 360) % 360) / 45) % 8;
        return context.getString(DIRECTIONS[index]);
    }

    private static int moonPhaseIndex(double phase) {
        // Keeps the fractional part in 0 to 1, then counts eighths: 0.5 gives 4, full moon; 0.97
        // gives 7.76, rounds to 8 and wraps to 0, new moon.
        return (int) Math.round((((phase % 1) + 1) % 1) * 8) % 8;
    }

    public static String getMoonPhaseText(double phase, Context context) {
        return context.getString(MOON_PHASE_TEXTS[moonPhaseIndex(phase)]);
    }

    public static String getMoonPhaseName(double phase, Context context) { return getMoonPhaseText(phase, context); }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_PHASE_ICONS[moonPhaseIndex(phase)];
    }

    public static int moonPhaseIcon(double phase) { return getMoonPhaseIcon(phase); }

    /** Uses the passed Context's resources, so a localized Context gives the app language. */
    public static String translateSummary(String summary, Context context) {
        // indexOf is exact and case-sensitive, so "Light rain" finds nothing and comes back
        // unchanged.
        int index = SUMMARIES.indexOf(summary);
        return index < 0 ? summary : context.getString(SUMMARY_TEXTS[index]);
    }

    public static String getSummaryText(String summary, Context context) { return translateSummary(summary, context); }

    public static String getLocalizedSummary(String summary, Context context) { return translateSummary(summary, context); }

    // endregion

    // region Icons and backgrounds

    /** The large in-app icon for a forecast icon value; unknown or empty values give the cloudy icon. */
    public static int getWeatherIcon(String icon) {
        // A null icon also gives -1 from indexOf, and so the cloudy icon.
        int index = Arrays.asList(ICONS).indexOf(icon);
        return index < 0 ? R.drawable.ic_cloudy_max : ICONS_MAX[index];
    }

    public static int getWeatherIconRes(String icon) { return getWeatherIcon(icon); }

    public static int getIconRes(String icon) { return getWeatherIcon(icon); }

    public static int getIconResource(String icon) { return getWeatherIcon(icon); }

    public static int getSummaryIconResource(String icon) { return getWeatherIcon(icon); }

    public static int summaryIcon(String icon) { return getWeatherIcon(icon); }

    /**
     * A summary containing "Humid" gives the humidity icon. Otherwise large picks the in-app icon
     * set and !large the small set of the notification.
     */
    public static int getWeatherIcon(String summary, String icon, boolean large) {
        // For example, "Humid and Partly Cloudy" gives the humidity drawable whatever the icon or
        // size; a null summary skips this check.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        int index = Arrays.asList(ICONS).indexOf(icon);
        if (index < 0) {
            // An unknown icon falls back to the cloudy icon of the requested size.
            return large ? R.drawable.ic_cloudy_max : R.drawable.ic_cloudy_min;
        }
        return large ? ICONS_MAX[index] : ICONS_MIN[index];
    }

    public static int getWeatherIconRes(String summary, String icon, boolean large) { return getWeatherIcon(summary, icon, large); }

    /**
     * Home background for a forecast icon value. "ADD_LOCATION_BACKGROUND" gives the search-location
     * picture; "DEFAULT_BACKGROUND" and anything unknown give bg1.
     */
    public static int getBackgroundRes(String key) {
        // Checked before the ICONS lookup; without it this key would fall through to bg1.
        if ("ADD_LOCATION_BACKGROUND".equals(key)) {
            return R.drawable.bg_search_location;
        }
        int index = Arrays.asList(ICONS).indexOf(key);
        return index < 0 ? R.drawable.bg1 : BACKGROUNDS[index];
    }

    public static int getBackgroundResource(String icon) { return getBackgroundRes(icon); }

    public static int getBackgroundPreviewResId() {
        // The same drawable that getBackgroundRes gives for default or unknown keys.
        return R.drawable.bg1;
    }

    /** No background videos ship, so only the default background has a live form: its colour. */
    public static LiveBackgroundRes getLiveBackgroundRes(String key, Context context) {
        if ("DEFAULT_BACKGROUND".equals(key)) {
            return new LiveBackgroundRes(ContextCompat.getColor(context, R.color.color_bg_partly_cloudy_day), 0);
        }
        // Every other key gives null, which callers must handle.
        return null;
    }

    public static void loadBackgroundImage(Activity activity, int resId, ImageView imageView) {
        // Glide.with(activity) ties the load to that activity's lifecycle, so the load stops when
        // the activity is destroyed.
        Glide.with(activity).load(resId).into(imageView);
    }

    public static boolean isLiveBackgroundEnabled() {
        return false;
    }

    // endregion

    // region Dates and text

    public static String formatDate(long time, String timeZoneId, String pattern) {
        // A new formatter on every call, since SimpleDateFormat is not thread-safe; day and month
        // names follow the default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown id gives GMT rather than failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(time));
    }

    public static String formatTimestamp(long time, String timeZoneId, String pattern) { return formatDate(time, timeZoneId, pattern); }

    public static String formatDate(long time, String pattern) { return formatDate(time, TimeZone.getDefault().getID(), pattern); }

    /** The date in the device zone, in the user's date format. */
    public static String formatDate(Context context, long time) { return TimeFormatter.formatTime(context, time, TimeZone.getDefault().getID()); }

    /** The date of a forecast time (seconds) in the given zone, in the user's date format. */
    public static String formatDate(long timeSeconds, String timeZoneId, Context context) { return TimeFormatter.formatTime(context, timeSeconds * 1000L, timeZoneId); }

    public static String formatDayName(long timeSeconds, String timeZoneId, Context context) {
        // Seconds become milliseconds; "EEE" gives the short day name in the default locale.
        return formatDate(timeSeconds * 1000L, timeZoneId, "EEE");
    }

    public static String getTimeFormat(Context context) {
        // The 12-hour pattern gives, for example, "07:05 PM" with a leading zero; the 24-hour one
        // gives "19:05".
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    public static String getTimePattern(Context context) { return getTimeFormat(context); }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character changes: "london" gives "London", and null or "" come back as
        // they are.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String formatDisplayName(String text) { return capitalize(text); }

    /** Search keys without accents, in lower case, trimmed. */
    public static String normalize(String text) {
        // NFD splits letters from their accents, which \p{M} then removes, so " São Paulo "
        // becomes "sao paulo".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    public static boolean isEmpty(TextView textView) {
        // Tests the view's current text; null or length 0 counts as empty.
        return TextUtils.isEmpty(textView.getText());
    }

    public static boolean isEmpty(List<?> list) {
        // null counts as empty, so callers need no separate null check.
        return list == null || list.isEmpty();
    }

    /**
     * The supported language key for a country: an "xx-YY" key for that country or the "xx" key
     * named like it, else the first other "xx" key spoken there, else "en".
     */
    public static String getLanguageForCountry(Context context, String countryCode) {
        // A null code becomes "", which matches no key and allows no spoken match, so "en" is
        // returned.
        String country = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.US);
        Set<Locale> locales = new HashSet<>(Arrays.asList(Locale.getAvailableLocales()));
        String spoken = "en";
        for (String key : context.getResources().getStringArray(R.array.key_language_support)) {
            String[] parts = key.split("-");
            // Compares the key's last part, so "pt-BR" matches BR, and a plain key matches a
            // country with the same letters, for example "de" for DE.
            if (parts[parts.length - 1].equalsIgnoreCase(country)) {
                return key;
            }
            // Records the first key whose language has an installed locale for this country.
            // Because the starting value is "en", a key "en" found this way does not stop a later
            // key from replacing it.
            if (spoken.equals("en") && !country.isEmpty() && locales.contains(new Locale(key, country))) {
                spoken = key;
            }
        }
        return spoken;
    }

    public static String getDeviceLanguage(Context context, String countryCode) { return getLanguageForCountry(context, countryCode); }

    // endregion

    // region Preferences

    public static boolean isFahrenheit(Context context) {
        // The preference holds text; parseBoolean treats null or anything but "true" (any case) as
        // false, so Celsius is the default.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean useFahrenheit(Context context) { return isFahrenheit(context); }

    public static boolean is12HourFormat(Context context) {
        // Read the same way, so an unset value means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /** Units are read from the preferences each time, so a change only has to reach the widgets. */
    public static void reloadUnitSettings(Context context) { updateWidgets(context); }

    public static boolean isOngoingNotificationEnabled(Context context) {
        // A boolean preference, unlike the text-stored flags read above.
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static boolean isNotificationEnabled(Context context) { return isOngoingNotificationEnabled(context); }

    public static boolean isOngoingNotificationScheduled(Context context) {
        // True while JobManager holds at least one request under the ongoing-notification tag,
        // whether or not the setting is on.
        return !JobManager.instance().getAllJobRequestsForTag("job_ongoing_notification_tag").isEmpty();
    }

    /** Its writers store the text "true" or "false". */
    public static boolean isDailyNotificationEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    public static boolean isLockScreenEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static boolean isLockScreenActive(Context context) { return isLockScreenEnabled(context); }

    public static boolean isWeatherAlertEnabled(Context context) { return isLockScreenEnabled(context); }

    public static boolean isWeatherNewsEnabled(Context context) { return NewsHelper.isNewsEnabled(context); }

    public static boolean isCurrentLocationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }

    public static boolean isUseCurrentLocation(Context context) { return isCurrentLocationEnabled(context); }

    /** The app has no full-address setting, so the short address is always used. */
    public static boolean isFullAddressEnabled(Context context) {
        return false;
    }

    public static boolean useFullAddress(Context context) { return isFullAddressEnabled(context); }

    /** Whether the device can locate by GPS or network at all. */
    public static boolean isLocationEnabled(Context context) {
        // Either provider being enabled is enough; with both off the answer is false.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isFullVersion() {
        return FeatureFlags.ENABLE_LOGGING;
    }

    /** The retry ad units are configured, so a failed ad load tries them. */
    public static boolean isAdsRetryEnabled() {
        return true;
    }

    // endregion

    // region Network, requests and parsing

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) { return isNetworkAvailable(context); }

    public static String encodeUrl(String text) {
        try {
            // Spaces become "+", so "new york" gives "new+york"; Java always supports UTF-8, so
            // the catch is not reached.
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }

    /** The gateway's parameter: the UTF-8 query in URL-safe Base64, without padding or line breaks. */
    public static String encodeParams(String query) {
        // URL_SAFE uses - and _ in place of + and /, so the result needs no further escaping in a
        // URL.
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** The gateway answers with the upstream text in standard Base64; "" when the body is not that. */
    public static String decodeResponse(String body) {
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which the catch turns
            // into "".
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Null when the text is empty or not a forecast. */
    public static WeatherEntity parseWeather(String json) {
        try {
            // Gson returns null for empty text and throws on malformed JSON; both cases end as
            // null.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static WeatherEntity parseWeatherData(String json) { return parseWeather(json); }

    public static WeatherEntity parseWeatherEntity(String json) { return parseWeather(json); }

    public static String readAssetFile(Context context, String fileName) {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the reader, and with it the asset stream, on success or
        // failure.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a '\n', so the result ends with a newline; a failure partway
                // through keeps the lines already read, and a file that cannot be opened gives "".
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            DebugLog.loge(e);
        }
        return text.toString();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    // endregion

    // region Overlay permission (answered in onActivityResult with request code 1102)

    public static boolean canDrawOverlays(Context context) {
        // Before Android 6.0 overlays need no runtime grant, so the answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasLockScreenPermission(Context context) { return canDrawOverlays(context); }

    public static boolean hasLocationPermission(Context context) { return canDrawOverlays(context); }

    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android 6.0 nothing is started, so no result arrives for 1102.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1102);
        }
    }

    public static void requestDrawOverlaysPermission(Activity activity) { requestOverlayPermission(activity); }

    public static void requestLockScreenPermission(Activity activity) { requestOverlayPermission(activity); }

    public static void requestLocationPermission(Activity activity) { requestOverlayPermission(activity); }

    // endregion

    // region Widgets

    /** Redraws every placed widget of every provider. */
    public static void updateWidgets(Context context) {
        WidgetAddressNavigator navigator = new WidgetAddressNavigator();
        for (Class provider : WIDGET_PROVIDERS) {
            // Sends one broadcast per provider class, thirteen in all.
            navigator.sendUpdateBroadcast(context, provider);
        }
    }

    public static void updateAllWidgets(Context context) { updateWidgets(context); }

    public static void updateWidgetLayout(Context context) { updateWidgets(context); }

    public static void onAddressListChanged(Context context) { updateWidgets(context); }

    public static void notifyAddressListChanged(Context context) { updateWidgets(context); }

    public static boolean isWidgetEnabled(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            // Stops at the first provider that has any placed widget id.
            if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Makes the widget's hourly and daily lists reload their rows. */
    public static void refreshHourlyList(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each call makes that list's collection adapter reload its data for this widget id.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    public static void scheduleWidgetRefresh(Context context, int appWidgetId) { refreshHourlyList(context, appWidgetId); }

    public static void resetWidgetState(Context context, int appWidgetId) { refreshHourlyList(context, appWidgetId); }

    public static void clearWidgetCache(Context context, int appWidgetId) { refreshHourlyList(context, appWidgetId); }

    public static void updateWidgetInfo(Context context, int appWidgetId) { refreshHourlyList(context, appWidgetId); }

    public static void updateWidgetSize(Context context, int appWidgetId) { refreshHourlyList(context, appWidgetId); }

    public static void updateWidgetTheme(Context context, int appWidgetId) { refreshHourlyList(context, appWidgetId); }

    /** Widgets wait until the first-run settings have been saved. */
    public static boolean isDataReady(Context context) {
        // A text preference: unset, or anything but "true", means not ready.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", context));
    }

    public static boolean isRefreshAllowed(Context context) { return isDataReady(context); }

    /** Shows the new weather in the ongoing notification when it is on. */
    public static void refreshNotifications(Context context) {
        if (isOngoingNotificationEnabled(context)) {
            NotificationScheduler.startOngoingNotification(context);
        }
    }

    // endregion

    // region Screens and system

    public static MaterialDialog createDialog(Activity activity) {
        // Built but not shown; the caller shows and dismisses it. progress(true, 0) makes it
        // indeterminate.
        return new MaterialDialog.Builder(activity)
                .content(R.string.lbl_please_wait)
                .progress(true, 0)
                .build();
    }

    public static void showProgressDialog(Context context, String message) {
        // Dismissing first keeps only one dialog on screen and in the field.
        dismissProgressDialog();
        progressDialog = new MaterialDialog.Builder(context)
                .content(message)
                .progress(true, 0)
                .show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show starts from nothing.
        progressDialog = null;
    }

    public static void showLoading(Activity activity, String message) { showProgressDialog(activity, message); }

    public static void hideLoading() { dismissProgressDialog(); }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view the decor view is used, so there is always a window token to hide
        // from.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (visible) {
            manager.showSoftInput(view, 0);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sizes the view in percent of the screen. A negative value is kept as a layout size, so -1
     * stays MATCH_PARENT and -2 WRAP_CONTENT.
     */
    public static void setViewSize(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Multiplies before dividing to keep integer precision: 1080 px at 50 gives 540.
        params.width = widthPercent < 0 ? widthPercent : metrics.widthPixels * widthPercent / 100;
        params.height = heightPercent < 0 ? heightPercent : metrics.heightPixels * heightPercent / 100;
        view.setLayoutParams(params);
    }

    public static void addFragment(FragmentManager manager, String tag, Fragment fragment, int containerId) {
        // commit() runs later on the main thread, so the fragment is not attached yet when this
        // returns.
        manager.beginTransaction().add(containerId, fragment, tag).commit();
    }

    public static void rateApp(Context context) { AppLinks.openMarketPage(context); }

    /** The first-run settings screen that the caller goes on to build is the whole onboarding. */
    public static void startOnboarding(Context context) {
    }

    public static void openCalendar(Context context) {
        // Appends "time" and the current milliseconds to the calendar provider URI, which opens
        // the calendar at the present moment.
        Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        ContentUris.appendId(uri, System.currentTimeMillis());
        startOutside(context, new Intent(Intent.ACTION_VIEW).setData(uri.build()));
    }

    public static void openAlarm(Context context) {
        // Shows the clock app's alarm list, if an app handles that action.
        startOutside(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    private static void startOutside(Context context, Intent intent) {
        // NEW_TASK allows starting from a Context that is not an Activity; a missing app is logged
        // instead of crashing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    public static boolean isAppPackage(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    /** Closes a lock screen that is showing. */
    public static void stopLockScreen(Context context) {
        // Stopping the service takes the lock screen down; stopping one that is not running does
        // nothing.
        context.stopService(new Intent(context, LockScreenService.class));
    }

    // endregion
}
