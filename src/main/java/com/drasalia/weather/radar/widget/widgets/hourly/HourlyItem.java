/*
 * Public fields with no checks; icon starts null and the numbers start at zero until assigned.
 */
package com.drasalia.weather.radar.widget.widgets.hourly;

/**
 * A row of the widget forecast list; time in milliseconds, temperatures in Fahrenheit.
 */
public class HourlyItem {
    public String icon;
    public long time;
    public double tempMin;
    public double tempMax;
}
