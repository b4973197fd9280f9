/*
 * Stores and reads widget preferences through SharedPreference, one fixed string key per setting,
 * and each getter reads the same key as its paired setter. A getter returns its default when
 * nothing has been saved under its key.
 */
package com.drasalia.weather.radar.widget.widgets;

import android.content.Context;

import com.utility.SharedPreference;

public class WidgetSettings
{
    public static void setOpacity(Context context, float value)
    {
        SharedPreference.setFloat(context, "TRANSPARENT_WIDGET_OPACITY", value);
    }

    public  static float getOpacity(Context context)
    {
        // Falls back to 0.05 when no opacity has been saved yet.
        return SharedPreference.getFloat(context, "TRANSPARENT_WIDGET_OPACITY", 0.05f);
    }

    public static void setShowSettingOnWidget(Context context, boolean value)
    {
        SharedPreference.setBoolean(context, "SHOW_SETTING_ON_WIDGET", value);
    }

    public  static boolean getShowSettingOnWidget(Context context)
    {
        // The settings control counts as shown until it is explicitly turned off.
        return SharedPreference.getBoolean(context, "SHOW_SETTING_ON_WIDGET", true);
    }

    public static void setOpenCalendarWhenClickDate(Context context, boolean value)
    {
        SharedPreference.setBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", value);
    }

    public  static boolean getOpenCalendarWhenClickDate(Context context)
    {
        // Off unless enabled.
        return SharedPreference.getBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", false);
    }

    public static void setOpenAlarmWhenClickTime(Context context, boolean value)
    {
        SharedPreference.setBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", value);
    }

    public  static boolean getOpenAlarmWhenClickTime(Context context)
    {
        // Off unless enabled.
        return SharedPreference.getBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", false);
    }
}
