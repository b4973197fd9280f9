/*
 * Wraps the app's default SharedPreferences with get and save calls for booleans, ints, strings
 * and Gson-serialized objects, plus a few named settings. Each call fetches the preferences
 * afresh. Each save uses apply, which updates memory at once and writes to disk in the background.
 */
package com.drasalia.weather.radar.widget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drasalia.weather.radar.widget.layers.WeatherOverlay;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Typed readers and writers over the default preferences.
 */
public class PreferenceHelper {

    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // A missing key reads as false.
        return preferences(context).getBoolean(key, false);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringKey(String key, Context context) {
        // A missing key reads as null.
        return preferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = preferences(context).getString(key, null);
        // Objects are stored as JSON text. A missing key gives null, and the type tells Gson what
        // to build, so a read must pass the type that was saved.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        preferences(context).edit().putString(key, new Gson().toJson(object)).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // A missing key reads as 0.
        return preferences(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Unlike getBooleanSPR, the caller chooses the default here.
        return preferences(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        saveBooleanSPR(key, value, context);
    }

    /**
     * The default layer when no radar type was chosen yet.
     */
    public static String getRadarType(Context context) {
        return preferences(context).getString(KEY_RADAR_TYPE, WeatherOverlay.defaultLayer);
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR(KEY_RADAR_TYPE, type, context);
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }
}
