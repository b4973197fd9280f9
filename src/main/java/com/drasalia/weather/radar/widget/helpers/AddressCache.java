/*
 * Keeps one map of GeoPlace objects, keyed by latitude and longitude joined with "_", as a single
 * preference entry through PreferenceHelper. Every save reads the whole map, changes it and writes
 * it back. Lookups must build the key from strings that print exactly as the stored fields do, or
 * they miss. The country goes to a plain string preference and the famous cities go to the
 * ApplicationModules database.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.models.FamousCity;
import com.drasalia.weather.radar.widget.models.GeoPlace;

import java.util.HashMap;
import java.util.List;

/**
 * Places found for rounded coordinates, kept for when geocoding fails; the IP country; the
 * famous-city seed.
 */
public class AddressCache {

    private static final String KEY_GEO_PLACES = "KEY_GEO_PLACES";

    public static void saveGeoPlace(Context context, GeoPlace place) {
        HashMap<String, GeoPlace> places = getGeoPlaces(context);
        // A place with the same coordinates replaces the earlier entry. Nothing here removes
        // entries, so the map grows by one for each new pair.
        places.put(place.latitude + "_" + place.longitude, place);
        PreferenceHelper.saveObjectSPR(places, KEY_GEO_PLACES, context);
    }

    public static void saveAddress(Context context, GeoPlace place) {
        saveGeoPlace(context, place);
    }

    /**
     * null when nothing is cached for these coordinates.
     */
    public static GeoPlace getAddress(Context context, String latitude, String longitude) {
        return getGeoPlaces(context).get(latitude + "_" + longitude);
    }

    private static HashMap<String, GeoPlace> getGeoPlaces(Context context) {
        HashMap<String, GeoPlace> places = (HashMap<String, GeoPlace>) PreferenceHelper.getObjectSPR(KEY_GEO_PLACES,
                new TypeToken<HashMap<String, GeoPlace>>() {
                }.getType(), context);
        // With no stored map yet an empty one is returned, so saving the first place works.
        return places == null ? new HashMap<>() : places;
    }

    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }

    /**
     * The text is a JSON array of famous cities with FamousCity's field names.
     */
    public static void saveFamousCities(Context context, String citiesJson) {
        List<FamousCity> cities = new Gson().fromJson(citiesJson, new TypeToken<List<FamousCity>>() {
        }.getType());
        ApplicationModules.getInstants().insertFamousCity(context, cities);
    }
}
