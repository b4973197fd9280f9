/*
 * Keeps track of which saved address each widget shows and moves that choice forward or back
 * through the address list. Each step reads the widget's stored position from WidgetHelper, picks
 * the new address, and writes its id and position back with WidgetHelper.saveWidgetAddress, so the
 * next getWidgetAddressPosition call sees the new value. The step methods then call
 * sendUpdateBroadcast so every placed instance of the given provider class redraws. The widget
 * providers call selectAddress while drawing to turn a stored position into an Address.
 */
package com.drasalia.weather.radar.widget.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {
    public WeatherEntity getWeatherForAddress(Context context, Address address) {
        return ApplicationModules.getInstants().getWeatherData(context,  ApplicationModules.getAddressId(address));
    }

    /**
     * Clamps the stored position into the list and always saves the result back, so an old
     * position is replaced. With 3 addresses, a stored -1 (no saved entry) becomes 0 and a stored
     * 5 becomes 2.
     */
    public Address selectAddress(Context context, int addressPosition, int widgetId){
        List<Address> addressList = ApplicationModules.getAddressList(context);

        if (!addressList.isEmpty()){

            if (addressPosition < 0) addressPosition = 0;
            if (addressPosition >= addressList.size())
                addressPosition = addressList.size() - 1;

            Address address = addressList.get(addressPosition);
            WidgetHelper.saveWidgetAddress(context, widgetId,  ApplicationModules.getAddressId(address), addressPosition);


            return address;
        } else {
            // With no addresses, the widget's entry is reset to an empty id and position 0, and
            // null is returned. The providers then draw their error views.
            WidgetHelper.saveWidgetAddress(context, widgetId, "", 0);

            return null;
        }

    }

    public void showNextAddress(Context context, int widgetId, Class cls){
        List<Address> addressList = ApplicationModules.getAddressList(context);
        Address address;
        int addressPosition = WidgetHelper.getWidgetAddressPosition(context, widgetId);


        DebugLog.loge("[" + widgetId + "]: " + addressPosition);


        if (!addressList.isEmpty()){
            // Wraps around to the first address. With 3 addresses, position 2 (or an old value
            // such as 4) goes to 0. A missing entry reads as -1, and the else branch increments
            // that to 0.
            if (addressPosition >= addressList.size() - 1) {
                address = addressList.get(0);
                WidgetHelper.saveWidgetAddress(context, widgetId,  ApplicationModules.getAddressId(address), 0);

            } else {
                addressPosition++;
                address = addressList.get(addressPosition);
                WidgetHelper.saveWidgetAddress(context, widgetId,  ApplicationModules.getAddressId(address), addressPosition);
            }
        }

        // The redraw is requested even when the list is empty and nothing was saved.
        sendUpdateBroadcast(context, cls);
        // Read again only so the log shows the value that was just saved.
        addressPosition = WidgetHelper.getWidgetAddressPosition(context, widgetId);

        DebugLog.loge("-> [" + widgetId + "]: " + addressPosition);
    }

    public void showPreviousAddress(Context context, int widgetId, Class cls){
        List<Address> addressList = ApplicationModules.getAddressList(context);
        Address address;
        int addressPosition = WidgetHelper.getWidgetAddressPosition(context, widgetId);


        DebugLog.loge("[" + widgetId + "]: " + addressPosition);


        if (!addressList.isEmpty()){
            // Wraps around to the last address. With 3 addresses, position 0, a missing entry (-1)
            // or an old 5 all go to index 2. Positions 1 and 2 go down by one.
            if ((addressPosition <= 0) || (addressPosition > addressList.size() - 1)) {
                address = addressList.get(addressList.size() - 1);
                WidgetHelper.saveWidgetAddress(context, widgetId,  ApplicationModules.getAddressId(address), addressList.size() - 1);

            } else {
                addressPosition--;
                address = addressList.get(addressPosition);
                WidgetHelper.saveWidgetAddress(context, widgetId, ApplicationModules.getAddressId(address), addressPosition);
            }
        }

        sendUpdateBroadcast(context, cls);
        addressPosition = WidgetHelper.getWidgetAddressPosition(context, widgetId);

        DebugLog.loge("-> [" + widgetId + "]: " + addressPosition);
    }

    /**
     * Sends an explicit update broadcast to cls, carrying the ids of every placed widget of that
     * provider. If no instance is placed, nothing is sent.
     */
    public void sendUpdateBroadcast(Context context, Class cls){
        Intent intent = new Intent(context, cls);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
        if ((ids != null) && (ids.length > 0)) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
