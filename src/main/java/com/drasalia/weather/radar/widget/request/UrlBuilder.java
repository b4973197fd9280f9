/*
 * Builds gateway URLs. Each method writes a query of version=1, a numeric type, the app id and a
 * request field that holds the target service URL. It passes the whole query through
 * WeatherUtils.encodeParams and appends the result as the single param value of the gateway
 * endpoint. The unencoded query is logged first. Forward and reverse geocoding share type 4; the
 * other methods each use their own type.
 */
package com.drasalia.weather.radar.widget.request;

import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.utility.DebugLog;

public class UrlBuilder {

    /**
     * Appends the token as it is, without encoding.
     */
    public static String ipFindUrl(String token) {
        return "https://ipfind.co/me?auth=" + token;
    }

    public static String ipFindRequestUrl() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1&");
        strBuilder.append("type=1");
        strBuilder.append("&app_id=");
        strBuilder.append("com.example.radarapp");
        // The target URL is placed raw in the outer query, so encodeParams over the whole string
        // is the only encoding applied to it here.
        strBuilder.append("&request=" + UrlBuilder.ipFindUrl("TOH_KEY"));

        String url = WeatherUtils.encodeParams(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());
        // trim removes any leading or trailing whitespace from the finished URL.
        return ("http://gateway.example/api.php?param=" + url).trim();
    }

    public static String reverseGeocodeUrl(double latitude, double longitude) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1&");
        strBuilder.append("type=4");
        strBuilder.append("&app_id=");
        strBuilder.append("com.example.radarapp");
        strBuilder.append("&request=");
        strBuilder.append("https://maps.googleapis.com/maps/api/geocode/json?");
        strBuilder.append("latlng=");
        // StringBuilder.append(double) uses Double.toString, so 10.5 and 106.7 give
        // "latlng=10.5,106.7". Very small values use scientific notation: 0.0001 becomes 1.0E-4.
        strBuilder.append(latitude);
        strBuilder.append(",");
        strBuilder.append(longitude);
        strBuilder.append("&key=TOH_KEY");

        String url = WeatherUtils.encodeParams(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());
        return ("http://gateway.example/api.php?param=" + url).trim();
    }

    public static String geocodeAddressUrl(String address) {

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1&");
        strBuilder.append("type=4");
        strBuilder.append("&app_id=");
        strBuilder.append("com.example.radarapp");
        strBuilder.append("&request=");
        strBuilder.append("https://maps.googleapis.com/maps/api/geocode/json?");
        strBuilder.append("address=");
        // The address is URL-encoded by itself before being placed in the query, so its spaces and
        // ampersands cannot split the inner query. The numeric coordinates in the other methods
        // skip this step.
        strBuilder.append(WeatherUtils.encodeUrl(address));
        strBuilder.append("&key=TOH_KEY");

        String url = WeatherUtils.encodeParams(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());
        return ("http://gateway.example/api.php?param=" + url).trim();
    }

    public static String forecastUrl(double latitude, double longitude) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1&");
        strBuilder.append("type=2");
        strBuilder.append("&app_id=");
        strBuilder.append("com.example.radarapp");
        strBuilder.append("&request=");
        strBuilder.append("https://api.forecast.io/forecast/TOH_KEY/");
        strBuilder.append(latitude);
        strBuilder.append(",");
        strBuilder.append(longitude);
        String url = WeatherUtils.encodeParams(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());
        return ("http://gateway.example/api.php?param=" + url).trim();
    }

    public static String timeMachineUrl(double latitude, double longitude, long time) {

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1&");
        strBuilder.append("type=5");
        strBuilder.append("&app_id=");
        strBuilder.append("com.example.radarapp");
        strBuilder.append("&request=");
        strBuilder.append("https://api.forecast.io/forecast/TOH_KEY/");
        strBuilder.append(latitude);
        strBuilder.append(",");
        strBuilder.append(longitude);
        strBuilder.append(",");
        // The time is appended as a plain long after the coordinates, in the form lat,lng,time,
        // for example "10.5,106.7,1500000000".
        strBuilder.append(time);
        String url = WeatherUtils.encodeParams(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());
        return ("http://gateway.example/api.php?param=" + url).trim();
    }
}
