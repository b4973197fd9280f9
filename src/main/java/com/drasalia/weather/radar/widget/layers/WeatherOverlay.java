/*
 * Translates overlay type keys, which are OverlayType constant names, into the names a map page in
 * a WebView understands and into display text. changeLayer() injects JavaScript that switches the
 * page's overlay and then calls changeMetric(), which injects a second call setting that overlay's
 * unit. Both scripts take the overlay name from toOverlayName(). The unit comes from getUnit(),
 * which reads the user's unit settings through SharedPreference. buildRadarTypes() and
 * getLayerTitle() produce the same localized labels for the picker and for a heading.
 */
package com.drasalia.weather.radar.widget.layers;

import android.content.Context;
import android.webkit.WebView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Precipitation;
import com.drasalia.weather.radar.widget.models.Pressure;
import com.drasalia.weather.radar.widget.models.WindSpeed;
import com.drasalia.weather.radar.widget.models.radar.RadarType;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class WeatherOverlay {
    /**
     * Holds the constant name "WIND". Because it is public, static and not final, any class can
     * change the starting layer.
     */
    public static String defaultLayer = OverlayType.WIND.toString();

    public enum OverlayType {
        WIND,
        RAIN_SNOW,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS;
    }

    /**
     * Returns "" for null and "temp" for any unknown key. WIND is compared case-sensitively while
     * the other constants ignore case, so a lower-case "wind" falls through to "temp". Callers
     * should pass the enum's toString() value.
     */
    public static String toOverlayName(String type) {
        if (type == null) {
            return "";
        }
        if (type.equals(OverlayType.WIND.toString())) {
            return "wind";
        } else if (type.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            return "rain";
        } else if (type.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            return "temp";
        } else if (type.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            return "clouds";
        } else if (type.equalsIgnoreCase(OverlayType.HUMIDITY.toString())) {
            return "rh";
        } else if (type.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            return "pressure";
        } else if (type.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            return "waves";
        } else if (type.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            return "currents";
        }

        return "temp";
    }

    /**
     * Returns the unit label for an overlay. It returns "" when context or type is null, and also
     * for HUMIDITY and unknown keys; changeMetric() then sends nothing. Stored settings are
     * compared, ignoring case, against the model enums' toString() values.
     */
    private static String getUnit(Context context, String type) {
        if (context == null || type == null) {
            return "";
        }
        String unit = "";

        if (type.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            unit = WeatherUtils.useFahrenheit(context) ? "°F" : "°C";
        } else if (type.equalsIgnoreCase(OverlayType.WIND.toString()) || type.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            // WIND and CURRENTS share the wind speed setting. A missing value defaults to the Kmh
            // string and yields "km/h", and so does any unrecognized value.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).
                    equalsIgnoreCase(WindSpeed.Mph.toString())) {
                unit = "mph";
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).
                    equalsIgnoreCase(WindSpeed.Ms.toString())) {
                unit = "m/s";
            } else {
                unit = "km/h";
            }
        } else if (type.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            // A missing pressure setting counts as mbar. hPa is returned only when the stored
            // value matches none of the three known units.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                    equalsIgnoreCase(Pressure.inHg.toString())) {
                unit = "inHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                    equalsIgnoreCase(Pressure.mmHg.toString())) {
                unit = "mmHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                    equalsIgnoreCase(Pressure.mbar.toString())) {
                unit = "mbar";
            } else {
                unit = "hPa";
            }
        } else if (type.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            // The clouds unit is chosen from the wind speed setting: Mph gives "in", and any other
            // value gives "mm".
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).
                    equalsIgnoreCase(WindSpeed.Mph.toString())) {
                unit = "in";
            } else {
                unit = "mm";
            }
        } else if (type.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            // Only a stored value equal to Precipitation.in, ignoring case, gives inches; a
            // missing setting defaults to mm.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).
                    equalsIgnoreCase(Precipitation.in.toString())) {
                unit = "in";
            } else {
                unit = "mm";
            }
        } else if (type.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            // Waves also follow the wind speed setting: Mph gives feet, and anything else gives
            // metres.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).
                    equalsIgnoreCase(WindSpeed.Mph.toString())) {
                unit = "ft";
            } else {
                unit = "m";
            }
        }

        return unit;
    }

    /**
     * Returns a new list with one entry per OverlayType, in declaration order. The WIND and
     * HUMIDITY labels have every colon removed. The keys here are the strings the other methods
     * accept.
     */
    public static List<RadarType> buildRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();

        radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), OverlayType.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), OverlayType.RAIN_SNOW.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), OverlayType.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), OverlayType.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), OverlayType.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), OverlayType.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), OverlayType.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), OverlayType.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));

        return radarTypes;
    }

    /**
     * Gives the same label that buildRadarTypes() shows for a key, or "" for null arguments or an
     * unknown key. As in toOverlayName(), only WIND is matched case-sensitively.
     */
    public static String getLayerTitle(Context context, String type) {
        if (context == null || type == null) {
            return "";
        }
        String title = "";

        if (type.equals(OverlayType.WIND.toString())) {
            title = context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (type.equalsIgnoreCase(OverlayType.RAIN_SNOW.toString())) {
            title = context.getString(R.string.lbl_rain_snow);
        } else if (type.equalsIgnoreCase(OverlayType.TEMPERATURE.toString())) {
            title = context.getString(R.string.settings_temperature);
        } else if (type.equalsIgnoreCase(OverlayType.CLOUDS.toString())) {
            title = context.getString(R.string.lbl_clouds);
        } else if (type.equalsIgnoreCase(OverlayType.HUMIDITY.toString())) {
            title = context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        } else if (type.equalsIgnoreCase(OverlayType.PRESSURE.toString())) {
            title = context.getString(R.string.lbl_pressure);
        } else if (type.equalsIgnoreCase(OverlayType.WAVES.toString())) {
            title = context.getString(R.string.lbl_waves);
        } else if (type.equalsIgnoreCase(OverlayType.CURRENTS.toString())) {
            title = context.getString(R.string.lbl_currents);
        }

        return title;
    }

    /**
     * Does nothing if any argument is null. Example: type "RAIN_SNOW" loads
     * javascript:W.store.set('overlay', 'rain'), and changeMetric() follows. An unknown type still
     * sends 'temp' as the overlay.
     */
    public static void changeLayer(Context context, WebView webView, String type) {
        if (context == null || webView == null || type == null) {
            return;
        }
        StringBuilder js = new StringBuilder();
        js.append("W.store.set('overlay', '");
        js.append(WeatherOverlay.toOverlayName(type));
        js.append("')");
        // A javascript: URL runs the script in the currently loaded page, which must define the
        // global W object for the call to take effect.
        webView.loadUrl("javascript:" + js.toString());
        DebugLog.logd("changeLayer\n" + js.toString());

        changeMetric(context, webView, type);
    }

    /**
     * Skips the script when getUnit() returns "", so HUMIDITY, null and unknown keys send nothing.
     * Example: type "PRESSURE" with inHg saved builds
     * javascript:W.overlays.pressure.setMetric('inHg'). It can also be called on its own to resend
     * only the unit.
     */
    public static void changeMetric(Context context, WebView webView, String type) {
        if (context == null || webView == null || type == null) {
            return;
        }
        String unit = getUnit(context, type);
        if (unit.isEmpty()) {
            return;
        }
        StringBuilder js = new StringBuilder();
        js.append("W.overlays." + toOverlayName(type) + ".setMetric('");
        js.append(unit);
        js.append("')");
        webView.loadUrl("javascript:" + js.toString());
        DebugLog.logd("changeMetric:\n" + js.toString());
    }

}
