/*
 * Callback for a chosen radar overlay type, inherited by RadarView.
 */
package com.drasalia.weather.radar.widget.activities.radar;

import com.drasalia.weather.radar.widget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
