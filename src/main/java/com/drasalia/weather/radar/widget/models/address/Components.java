/*
 * One named part of an address, with the type tags that classify it.
 */
package com.drasalia.weather.radar.widget.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name;
    public ArrayList<String> types;
}
