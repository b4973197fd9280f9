/*
 * Holds the widget state shared through static members: in-memory maps from widget id to address
 * id and from address id to last request time, plus per-widget address choices that persist as one
 * JSON object in shared preferences. That JSON has the form {"<widgetId>": {"address_id": ...,
 * "address_position": ...}}. Each saveWidgetAddress call rewrites the whole object. The readers
 * fall back to "" or -1 when the entry is missing or cannot be parsed. Also stores a resolution
 * flag and registers a receiver for clock ticks and locale changes.
 */
package com.drasalia.weather.radar.widget.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drasalia.weather.radar.widget.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetHelper {
    /**
     * An empty string counts as having no address in hasWidgetAddress.
     */
    private static Map<Integer, String> widgetAddressIds     = new HashMap<>();
    /**
     * Milliseconds of the last request per address id, written by markRequested and read by
     * isRefreshDue.
     */
    private static Map<String, Long> lastRequestTimes = new HashMap<>();
    /**
     * This class only clears these two lists, in init.
     */
    public static List<String> hourlyNextWidgetIds  = new ArrayList<>();
    public static List<String> dailyNextWidgetIds   = new ArrayList<>();
    /**
     * Keeps the registered instance so that unregisterClockReceiver can pass the same object.
     */
    private static ClockReceiver clockReceiver;

    // Called once from the application's onCreate: the in-memory state starts empty.
    public static void init(Context context) {
        widgetAddressIds.clear();
        lastRequestTimes.clear();
        hourlyNextWidgetIds.clear();
        dailyNextWidgetIds.clear();
    }

    // Widget clocks are redrawn on every time tick from here on.
    public static void start(Context context) {
        registerClockReceiver(context);
    }

    public static boolean hasWidgetAddress(int widgetId) {
        return widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty();
    }


    /**
     * Removes only the first widget mapped to addressId. The break also stops iteration right
     * after the map changes, which would otherwise throw ConcurrentModificationException on the
     * next step of the keySet loop.
     */
    public static void removeWidgetAddress(String addressId){
        for (Object k : widgetAddressIds.keySet()) {
            if (widgetAddressIds.get(k).equals(addressId)){
                widgetAddressIds.remove(k);
                break;
            }
        }

    }

    public static void setWidgetAddress(int widgetId, String addressId) {
        widgetAddressIds.put(widgetId, addressId);
    }

    // A new request is allowed once two minutes have passed since the last one for this address.
    public static boolean isRefreshDue(String address_id) {
        boolean refresh = true;
        if (lastRequestTimes.containsKey(address_id)) {
            long last_time = lastRequestTimes.get(address_id);


            long dist;

            // Math.abs makes a stored time ahead of the current clock count by its distance too.
            // For example, a request at 1,000,000 ms checked at 1,060,000 ms gives 60,000, which
            // is under 120,000, so no refresh is due.
            dist = Math.abs(System.currentTimeMillis() - last_time);
            if (dist < 120000) {
                refresh = false;
            }
        }


        return refresh;
    }

    public static void markRequested(String addressId) {
        lastRequestTimes.put(addressId, System.currentTimeMillis());
    }

    /**
     * After this, isRefreshDue returns true for the address at once.
     */
    public static void clearRequested(String addressId){
        if (lastRequestTimes.containsKey(addressId))
            lastRequestTimes.remove(addressId);
    }


    /**
     * Works as read, change and write: it parses the whole stored object, replaces only this
     * widget's entry and writes everything back, so other widgets' entries are kept. An empty
     * preference starts as "{}". Any exception, such as from malformed stored JSON, is swallowed
     * and nothing is written.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int addressPosition) {
        try {
            String json = SharedPreference.getString(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_APP_IDS", "");
            if (json.isEmpty()) json = "{}";
            JSONObject widgetAddressObject = new JSONObject(json);
            JSONObject addressObject = new JSONObject();
            addressObject.put("address_id", addressId);
            addressObject.put("address_position", addressPosition);
            widgetAddressObject.put(String.valueOf(widgetId), addressObject);
            SharedPreference.setString(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_APP_IDS", widgetAddressObject.toString());
        } catch (Exception e) {
        }

    }

    public static String getWidgetAddressId(Context context, int widgetId) {
        String address_id="";
        try {
            String json = SharedPreference.getString(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_APP_IDS", "");
            if (json.isEmpty()) json = "{}";
            JSONObject widgetAddressObject = new JSONObject(json);
            // A widget with no entry makes getJSONObject throw. The error is logged and "" is
            // returned.
            address_id = widgetAddressObject.getJSONObject(String.valueOf(widgetId)).getString("address_id");
        } catch (Exception e){
            DebugLog.loge(e);


        }
        return address_id;

    }

    public static int getWidgetAddressPosition(Context context, int widgetId){
        int position = -1;
        try {
            String json = SharedPreference.getString(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.WIDGET_APP_IDS", "");
            if (json.isEmpty()) json = "{}";
            JSONObject widgetAddressObject = new JSONObject(json);
            // Returns -1 when the widget has no entry. The navigator treats -1 as "before the
            // first address".
            position = widgetAddressObject.getJSONObject(String.valueOf(widgetId)).getInt("address_position");
        } catch (Exception e){

        }
        return position;
    }

    public static void setLargeResolution(Context context, boolean large_resolution){
        SharedPreference.setBoolean(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsLARGE_RESOLUTION", large_resolution);
    }

    public static boolean isLargeResolution(Context context){
        return SharedPreference.getBoolean(context, "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsLARGE_RESOLUTION", false);
    }

    /**
     * Intent.ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at
     * runtime like this one, not ones declared in the manifest.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);

            ClockReceiver mReceiver = new ClockReceiver();
            context.registerReceiver(mReceiver, filter);
            clockReceiver = mReceiver;
        } catch (Exception e

                ) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Clearing the field makes a second call do nothing. A failure to unregister, for
                // example for a receiver that is not registered, is only printed.
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
