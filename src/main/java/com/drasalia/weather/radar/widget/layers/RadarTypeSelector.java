/*
 * Picks the layer list. WeatherOverlay's eight entries are used while useOverlayLayers is true,
 * its initial value. Otherwise RadarTypeList's eleven entries are used.
 */
package com.drasalia.weather.radar.widget.layers;

import android.content.Context;

import com.drasalia.weather.radar.widget.models.radar.RadarType;

import java.util.List;

public class RadarTypeSelector {
    public static boolean useOverlayLayers = true;

    public static List<RadarType> getRadarTypes(Context context) {
        if (useOverlayLayers) {
            return WeatherOverlay.buildRadarTypes(context);
        }
        return RadarTypeList.buildRadarTypes(context);
    }
}
