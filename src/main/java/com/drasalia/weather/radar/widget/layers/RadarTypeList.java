/*
 * Builds the list of eleven map layers used when overlay layers are switched off. Each entry pairs
 * a localized label with a layer key and two drawable ids. The list order is the order of the add
 * calls, which matches RadarLayer's declaration order.
 */
package com.drasalia.weather.radar.widget.layers;

import android.content.Context;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeList {
    /**
     * Returns a new list on each call. context must not be null, because every label is read with
     * context.getString.
     */
    public static List<RadarType> buildRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();

        // The key is the enum's default toString(), the constant name such as "TEMPERATURE", so
        // consumers must compare keys against those names.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_temperature), RadarLayer.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_fell_live), RadarLayer.APPARENT_TEMPERATURE.toString(), R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_radar), RadarLayer.RADAR.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));

        // Reuses the rain drawables of the RADAR entry, so these two entries differ only in label
        // and key.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_forecast), RadarLayer.PRECIPITATION_RATE.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_speed), RadarLayer.WIND_SPEED.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_gust), RadarLayer.WIND_GUST.toString(), R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_dew_point), RadarLayer.DEW_POINT.toString(), R.drawable.ic_swell, R.drawable.ic_swell_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_index_uv), RadarLayer.UV_INDEX.toString(), R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_msl_pressure), RadarLayer.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));

        // replaceAll("\\:", "") removes every colon from the label, so a label such as "Ozone:"
        // becomes "Ozone".
        radarTypes.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), RadarLayer.OZONE.toString(), R.drawable.ic_ozone, R.drawable.ic_ozone_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_emoji), RadarLayer.EMOJI.toString(), R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));

        return radarTypes;
    }

    enum RadarLayer {
        TEMPERATURE,
        APPARENT_TEMPERATURE,
        RADAR,
        PRECIPITATION_RATE,
        WIND_SPEED,
        WIND_GUST,
        DEW_POINT,
        UV_INDEX,
        SEA_LEVEL_PRESSURE,
        OZONE,
        EMOJI;
    }
}
