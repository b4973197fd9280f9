/*
 * Serializable local city record with address, search, city and country names, coordinates and a
 * selection flag; strings default empty, coordinates zero.
 */
package com.drasalia.weather.radar.widget.models;

import java.io.Serializable;

public class LocalCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;

}
