// Stand-in for the maker's com.utility.SharedPreference: static key/value access to one SharedPreferences file.
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    public enum PreferenceMode {
        MODE_PRIVATE(Context.MODE_PRIVATE);

        final int mode;

        PreferenceMode(int mode) {
            this.mode = mode;
        }
    }

    private static PreferenceMode preferenceMode = PreferenceMode.MODE_PRIVATE;

    public static void setPreferenceMode(Context context, PreferenceMode mode) {
        preferenceMode = mode;
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".utility", preferenceMode.mode);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return get(context).getFloat(key, defValue);
    }

    public static void setFloat(Context context, String key, float value) {
        get(context).edit().putFloat(key, value).apply();
    }
}
