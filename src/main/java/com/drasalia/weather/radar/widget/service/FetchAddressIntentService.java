/*
 * Reverse-geocodes the Location passed in an intent extra into one address and reports it through
 * the ResultReceiver from another extra. The address lines become a full text and, with more than
 * two lines, a short text made of the last two lines. The text chosen by the full-address setting
 * is sent with code 0. The place is then cached under its latitude and longitude formatted to four
 * decimals. When the geocoder returns nothing or anything fails, the cached text for those
 * coordinates is sent, or code 1 with "No address found" on a cache miss.
 */
package com.drasalia.weather.radar.widget.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.drasalia.weather.radar.widget.helpers.AddressCache;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Set from each intent in onHandleIntent. sendResult relies on it having been set before it
     * runs.
     */
    protected ResultReceiver resultReceiver;
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        try {
            Location mLocation = intent.getParcelableExtra(
                    "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra(
                        "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.RECEIVER");
                List<Address> addresses = null;
                try {
                    // Asks for at most one result. IOException and IllegalArgumentException are
                    // swallowed, leaving addresses null, which leads to the cache fallback.
                    addresses = geocoder.getFromLocation(
                            mLocation.getLatitude(), mLocation.getLongitude(),
                            1);
                } catch (IOException ignored) {

                } catch (IllegalArgumentException ignored) {
                }

                // "#.####" keeps up to four decimals and drops trailing zeros. For example,
                // 10.123456 becomes "10.1235" and 10.5 becomes "10.5".
                DecimalFormat df = new DecimalFormat("#.####");


                if (addresses == null || addresses.size() == 0) {
                    sendCachedAddress(mLocation);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortAddress = new ArrayList<>();

                    try {
                        // The max index is inclusive, so a single-line address has index 0 and
                        // adds one fragment. An exception stops collection but keeps the lines
                        // already added.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ignored) {
                    }
                    // Example: lines A, B and C give the full text "A, B, C" and the short text
                    // "B, C". With only one or two lines, the short text is empty.
                    if (addressFragments.size() > 2) {
                        shortAddress.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddress.add(addressFragments.get(addressFragments.size() - 1));
                    }
                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortDesc = TextUtils.join(", ", shortAddress);
                    if (!WeatherUtils.useFullAddress(this)) {
                        sendResult(0, shortDesc);
                    } else {
                        sendResult(0, fullAddress);
                    }
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(mLocation.getLatitude());
                    place.longitude = df.format(mLocation.getLongitude());
                    place.full_address_name = fullAddress;
                    place.short_address_name = shortDesc;
                    // The place is cached after the result is sent, so a later geocoder failure at
                    // the same rounded coordinates can reuse both texts.
                    AddressCache.saveAddress(FetchAddressIntentService.this, place);
                }
            } catch (Exception e) {
                // Any other failure after the location was read falls back to the cache instead of
                // reporting nothing.
                sendCachedAddress(mLocation);
            }
        } catch (Exception ignored) {
        }
    }

    private void sendCachedAddress(Location mLocation) {
        DecimalFormat df = new DecimalFormat("#.####");
        String cachedLatitude = df.format(mLocation.getLatitude());
        String cachedLongitude = df.format(mLocation.getLongitude());
        // The lookup key is built with the same four-decimal formatting used when saving, so
        // nearby fixes that round alike share one entry.
        GeoPlace place = AddressCache.getAddress(this, cachedLatitude, cachedLongitude);
        if (place != null) {
            if (!WeatherUtils.useFullAddress(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            // result code 1 signals failure, 0 success
            sendResult(1, "No address found");
        }
    }

    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.RESULT_DATA_KEY", message);
        // The message is stored under the RESULT_DATA_KEY extra, so the receiver gets either the
        // address text or the failure message under one key.
        resultReceiver.send(resultCode, bundle);
    }
}
