/*
 * Lists the four pressure units, each carrying its unit string, and builds display labels for
 * them.
 */
package com.drasalia.weather.radar.widget.models;

import android.content.Context;

import com.drasalia.weather.radar.widget.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {

    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> stringList = new ArrayList<String>();
        // Labels follow declaration order, so a chosen list index maps back to values()[index];
        // for example index 2 is hPa.
        for (Pressure val : Pressure.values()) {
            stringList.add(WeatherUtils.getLabel(context, val));
        }
        return stringList;
    }
}
