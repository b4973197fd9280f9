/*
 * Stores the chosen language key in a preference and turns it into a Locale, then into a Context
 * that carries that locale. applyLocale also sets the JVM default locale, which the Context-free
 * formatters in TimeFormatter and WeatherUtils pick up. setLocale, wrapContext and localize all
 * run applyLocale.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * The app language: "auto" follows the system, otherwise a key of R.array.key_language_support
 * ("xx" or "xx-YY") chosen in the drawer.
 */
public class LocaleHelper {

    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    public static String getLanguage(Context context) {
        return SharedPreference.getString(context, KEY_LANGUAGE, "auto");
    }

    public static void setLanguage(Context context, String key) {
        SharedPreference.setString(context, KEY_LANGUAGE, key);
    }

    public static Locale getLocale(Resources resources) {
        return resources.getConfiguration().locale;
    }

    /** A Context whose resources use the chosen language; it also becomes the default locale. */
    public static Context applyLocale(Context context) {
        String language = getLanguage(context);
        // A key like "pt-BR" splits into language "pt" and country "BR"; "fr" stays one part and
        // gives a language-only Locale.
        String[] parts = language.split("-");
        Locale locale;
        if (language.equalsIgnoreCase("auto")) {
            // Resources.getSystem() reflects the device setting, not a locale applied to this app.
            locale = Resources.getSystem().getConfiguration().locale;
        } else if (parts.length > 1) {
            locale = new Locale(parts[0], parts[1]);
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The returned Context is the one to use, for example as a base Context; the passed one
        // keeps its old configuration, because the copy is what gets changed.
        return context.createConfigurationContext(configuration);
    }

    public static Context setLocale(Context context) { return applyLocale(context); }

    public static Context wrapContext(Context context) { return applyLocale(context); }

    public static Context localize(Context context) { return applyLocale(context); }
}
