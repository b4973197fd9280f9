/*
 * One reverse-geocoding result: its full formatted address plus the named components it splits
 * into.
 */
package com.drasalia.weather.radar.widget.models.address;

import java.util.ArrayList;

public class AddressLocation {
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
