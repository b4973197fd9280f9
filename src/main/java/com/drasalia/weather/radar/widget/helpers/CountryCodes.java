/*
 * Holds a fixed list of Fahrenheit country codes and derives the Celsius list as every ISO code
 * from Locale minus those.
 */
package com.drasalia.weather.radar.widget.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * ISO country codes of the countries that measure temperature in Fahrenheit, and of the others.
 */
public class CountryCodes {

    public static String[] fahrenheitCountryCodes = {"US", "PR", "GU", "VI", "AS", "MP", "UM", "BS", "BZ", "KY",
            "PW", "LR", "FM", "MH"};

    /**
     * Must stay below fahrenheitCountryCodes: static fields initialize in order, and the filter
     * needs that array already set.
     */
    public static String[] celsiusCountryCodes = getCelsiusCountryCodes();

    private static String[] getCelsiusCountryCodes() {
        List<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        codes.removeAll(Arrays.asList(fahrenheitCountryCodes));
        return codes.toArray(new String[0]);
    }
}
