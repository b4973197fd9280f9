/*
 * Bundles a radar layer's display title, its type key and two int icon values, one for the normal
 * state and one for the selected state. All fields are public, so they can still change after
 * construction.
 */
package com.drasalia.weather.radar.widget.models.radar;

/**
 * A radar layer: its label, its layer key, and the icons for the normal and selected states.
 */
public class RadarType {
    public String title;
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
