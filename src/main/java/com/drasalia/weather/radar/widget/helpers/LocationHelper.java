/*
 * Answers through NotificationManagerCompat whether this app's notifications are enabled, for the
 * Context given at construction; hasPermission gives the same answer.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Tells whether the app may post notifications.
 */
public class LocationHelper {

    private final Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean hasPermission() { return areNotificationsEnabled(); }
}
