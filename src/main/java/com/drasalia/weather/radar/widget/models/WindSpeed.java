/*
 * Lists the five wind speed units; each value string equals its constant's name, so getValue and
 * the default toString agree.
 */
package com.drasalia.weather.radar.widget.models;

import android.content.Context;

import com.drasalia.weather.radar.widget.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {

    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> stringList = new ArrayList<String>();
        // Label order matches declaration order, so list index 1 corresponds to Kmh, the default
        // used by AppSettings.
        for (WindSpeed val : WindSpeed.values()) {
            stringList.add(WeatherUtils.getLabel(context, val));
        }
        return stringList;
    }
}
