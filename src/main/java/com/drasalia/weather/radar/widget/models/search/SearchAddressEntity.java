/*
 * One search hit, with a non-null name and coordinates that default to 0, 0.
 */
package com.drasalia.weather.radar.widget.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
