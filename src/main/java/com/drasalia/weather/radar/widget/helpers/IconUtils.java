/*
 * Widget backgrounds come from WeatherUtils.getBackgroundResource, so widgets and screens share
 * one icon-to-drawable table.
 */
package com.drasalia.weather.radar.widget.helpers;

public class IconUtils {

    /** Widgets use the home backgrounds; "" gives the default one. */
    public static int getWidgetBackground(String icon) {
        return WeatherUtils.getBackgroundResource(icon);
    }
}
