/*
 * Callback that receives the radar type a user taps in the type list.
 */
package com.drasalia.weather.radar.widget.activities.radar.menu;

import com.drasalia.weather.radar.widget.models.radar.RadarType;

public interface OnRadarTypeClickListener {
    void onRadarTypeClick(RadarType type);
}
