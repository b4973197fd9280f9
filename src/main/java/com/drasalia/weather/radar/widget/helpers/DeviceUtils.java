/*
 * Reads the pixel width from the Context's display metrics, which follow that Context's
 * configuration.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;

public class DeviceUtils {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
