/*
 * Pairs a search keyword with the address entries it returned; both public fields start null.
 */
package com.drasalia.weather.radar.widget.models.search;

import java.util.List;

/**
 * The results of one address search, with the keyword that found them.
 */
public class SearchAddress {
    public String key;
    public List<SearchAddressEntity> results;
}
