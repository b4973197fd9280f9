/*
 * Every method ends in one of two bodies. format builds a SimpleDateFormat for a pattern at a
 * fixed offset; formatDate takes its pattern from preferences or the system. The many public names
 * fill in the current time, the default locale or the Context's locale and then call one of these.
 * The variant with a zone id first turns the id into that zone's offset at the given time.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.utility.SharedPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Formats epoch-millisecond times at a fixed offset. The int offsets are milliseconds and already
 * include daylight saving time, so no zone rules are applied on top. Variants with a Context use
 * its locale; dates follow the user's DATE_FORMAT choice.
 */
public class TimeFormatter {

    private static String format(Locale locale, long time, int offset, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // The empty id and raw offset give a zone without DST rules; for example, time 0 with
        // offset 3600000 and "HH:mm" gives "01:00".
        format.setTimeZone(new SimpleTimeZone(offset, ""));
        return format.format(new Date(time));
    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String formatTime(long time, int offset, String pattern) {
        // Locale.getDefault() is the locale that LocaleHelper.applyLocale last set, if it has run.
        return format(Locale.getDefault(), time, offset, pattern);
    }

    public static String formatTimestamp(long time, int offset, String pattern) { return formatTime(time, offset, pattern); }

    /**
     * Reads the clock at each call, so two calls can land in different minutes.
     */
    public static String formatTime(int offset, String pattern) { return formatTime(System.currentTimeMillis(), offset, pattern); }

    public static String format(int offset, String pattern) { return formatTime(offset, pattern); }

    public static String getTimeOfTimeZone(int offset, String pattern) { return formatTime(offset, pattern); }

    public static String formatTime(Context context, long time, int offset, String pattern) {
        return format(getLocale(context), time, offset, pattern);
    }

    public static String format(Context context, long time, int offset, String pattern) { return formatTime(context, time, offset, pattern); }

    public static String formatLocalizedTime(Context context, long time, int offset, String pattern) { return formatTime(context, time, offset, pattern); }

    public static String format(Context context, int offset, String pattern) { return formatTime(context, System.currentTimeMillis(), offset, pattern); }

    /**
     * The date in the user's DATE_FORMAT. With none chosen, or "SYSTEM_DATE_FORMAT", the device's
     * date pattern is used, else the locale's medium date, as the unit settings show it.
     */
    public static String formatDate(Context context, long time, int offset) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (pattern.isEmpty() || pattern.equals("SYSTEM_DATE_FORMAT")) {
            // The system setting can be null, which falls through to the medium date format.
            pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        }
        DateFormat format = TextUtils.isEmpty(pattern)
                ? android.text.format.DateFormat.getMediumDateFormat(context)
                : new SimpleDateFormat(pattern, getLocale(context));
        format.setTimeZone(new SimpleTimeZone(offset, ""));
        // trim removes whitespace that the chosen format leaves at either end.
        return format.format(new Date(time)).trim();
    }

    public static String format(Context context, int offset) { return formatDate(context, System.currentTimeMillis(), offset); }

    public static String getDateOfTimeZone(Context context, int offset) { return format(context, offset); }

    /** The date in a zone given by its id, at that zone's offset for the time. */
    public static String formatTime(Context context, long time, String timeZoneId) {
        // getOffset(time) includes any DST in force at that instant; an unknown id gives GMT,
        // offset 0.
        return formatDate(context, time, TimeZone.getTimeZone(timeZoneId).getOffset(time));
    }

    /** The date followed by the time in the given pattern. */
    public static String formatTitleDate(Context context, long time, int offset, String timePattern) {
        // Both parts use the same time and offset, joined by one space, for example a date
        // followed by " 18:30".
        return formatDate(context, time, offset) + " " + formatTime(context, time, offset, timePattern);
    }
}
