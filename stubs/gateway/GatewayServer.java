// Stands in for the app's HTTP gateway (http://gateway.example/api.php) and the country lookup http://gsp1.apple.com/pep/gcc.
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers on a free loopback port, reached as the JVM's HTTP proxy (useAsProxy). The gateway's
 * param is the URL-safe Base64 of the query "version=1&type=T&app_id=...&request=UPSTREAM_URL";
 * the answer is the upstream JSON in standard Base64: type 1 the caller's IP location, 2 the
 * forecast, 5 one day's weather (forecast.io style, us units, from a small weather model),
 * 4 geocoding (Google style, address= forward, latlng= reverse). Places and IPs: places.txt.
 */
public class GatewayServer {
    private final List<Place> places = new ArrayList<>();
    private final Map<String, Place> ips = new HashMap<>();
    private HttpServer server;

    public static GatewayServer start() throws IOException {
        GatewayServer gateway = new GatewayServer();
        InputStream in = GatewayServer.class.getResourceAsStream("places.txt");
        if (in == null) {
            in = new FileInputStream("stubs/gateway/places.txt");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (f[0].equals("place")) {
                    gateway.places.add(new Place(f));
                } else if (f[0].equals("ip")) {
                    gateway.ips.put(f[1], gateway.find(f[2]));
                }
            }
        }
        gateway.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.server.createContext("/", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends the JVM's plain-HTTP traffic (Volley's and HttpClient's) here. */
    public GatewayServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String path = exchange.getRequestURI().getPath();
        String body = null;
        int status;
        try {
            if (path.equals("/pep/gcc") && ips.containsKey(ip)) {
                body = ips.get(ip).code;
            } else if (path.equals("/api.php")) {
                String query = new String(Base64.getUrlDecoder().decode(
                        parameters(exchange.getRequestURI().getRawQuery()).get("param")), StandardCharsets.UTF_8);
                String upstream = query.substring(query.indexOf("&request=") + "&request=".length());
                String type = parameters(query).get("type");
                JsonObject answer = type.equals("1") ? ipLocation(ip)
                        : type.equals("2") || type.equals("5") ? forecast(upstream)
                        : type.equals("4") ? geocode(upstream) : null;
                if (answer != null) {
                    body = Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            status = body == null ? 404 : 200;
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && !map.containsKey(pair.substring(0, eq))) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private Place find(String name) {
        for (Place place : places) {
            if (place.name.equals(name)) {
                return place;
            }
        }
        return null;
    }

    private Place nearest(double lat, double lng) {
        Place best = null;
        double bestAngle = Double.MAX_VALUE;
        for (Place place : places) {
            double cos = Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(place.lat))
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(place.lat)) * Math.cos(Math.toRadians(lng - place.lng));
            double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = place;
            }
        }
        return best;
    }

    /** ipfind style; an IP outside the table gets an error object. */
    private JsonObject ipLocation(String ip) {
        Place place = ips.get(ip);
        JsonObject json = new JsonObject();
        if (place == null) {
            json.addProperty("error", "Unknown IP address " + ip);
            return json;
        }
        json.addProperty("ip_address", ip);
        json.addProperty("city", place.name);
        json.addProperty("region", place.region);
        json.addProperty("country", place.country);
        json.addProperty("country_code", place.code);
        json.addProperty("latitude", place.lat);
        json.addProperty("longitude", place.lng);
        json.addProperty("timezone", place.timezone);
        return json;
    }

    /** "address=" matches names by prefix (accents ignored), further comma parts against region and country. */
    private JsonObject geocode(String upstream) throws IOException {
        // Only the latlng and address parameters are read. Other query parameters that Google's
        // geocoder honors, such as a key or a language, have no effect here.
        Map<String, String> query = parameters(upstream.substring(upstream.indexOf('?') + 1));
        List<Place> found = new ArrayList<>();
        if (query.containsKey("latlng")) {
            String[] latlng = query.get("latlng").split(",");
            // Google's reverse geocoding returns several results for one coordinate, from the
            // street address up to the country. This stub always returns exactly one, the nearest
            // listed place, shaped as a locality.
            found.add(nearest(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1])));
        } else {
            // Google also matches streets, postcodes and loosely spelt names. Here a place matches
            // only when its name starts with the first comma part of the address, so any other
            // address gives ZERO_RESULTS.
            String[] parts = Normalizer.normalize(URLDecoder.decode(query.get("address"), "UTF-8"), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toLowerCase().split(",");
            for (Place place : places) {
                boolean match = !parts[0].trim().isEmpty() && place.name.toLowerCase().startsWith(parts[0].trim());
                for (int i = 1; i < parts.length && match; i++) {
                    match = (place.region + " " + place.country + " " + place.code).toLowerCase().contains(parts[i].trim());
                }
                if (match) {
                    found.add(place);
                }
            }
        }
        JsonArray results = new JsonArray();
        for (Place place : found) {
            results.add(place.geocodeResult());
        }
        JsonObject json = new JsonObject();
        json.add("results", results);
        json.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return json;
    }

    /** Upstream ".../forecast/KEY/lat,lng" (from now on) or ".../lat,lng,time" (that local day). */
    private JsonObject forecast(String upstream) {
        // The key segment of the path is never read, so any key gets a forecast, whereas Dark Sky
        // answers an invalid key with an error instead of data.
        String[] f = upstream.substring(upstream.lastIndexOf('/') + 1).split(",");
        double lat = Double.parseDouble(f[0]);
        double lng = Double.parseDouble(f[1]);
        boolean oneDay = f.length > 2;
        long time = oneDay ? Long.parseLong(f[2]) : System.currentTimeMillis() / 1000;
        TimeZone zone = TimeZone.getTimeZone(nearest(lat, lng).timezone);
        Calendar day = Calendar.getInstance(zone);
        day.setTimeInMillis(time * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        JsonArray hours = new JsonArray();
        long firstHour = oneDay ? day.getTimeInMillis() / 1000 : time - time % 3600;
        for (int i = 0; i < (oneDay ? 24 : 49); i++) {
            hours.add(new Sample(lat, lng, firstHour + i * 3600L).json());
        }
        JsonArray days = new JsonArray();
        for (int i = 0; i < (oneDay ? 1 : 8); i++) {
            long start = day.getTimeInMillis() / 1000;
            day.add(Calendar.DATE, 1);
            days.add(daily(lat, lng, zone, start, day.getTimeInMillis() / 1000));
        }
        // Dark Sky responses can also hold minutely, alerts and flags blocks. This answer holds
        // only the fields added below.
        JsonObject json = new JsonObject();
        json.addProperty("latitude", lat);
        json.addProperty("longitude", lng);
        json.addProperty("timezone", zone.getID());
        json.addProperty("offset", zone.getOffset(time * 1000) / 3600000.0);
        json.add("currently", new Sample(lat, lng, time).json());
        json.add("hourly", block(hours));
        json.add("daily", block(days));
        return json;
    }

    /**
     * Dark Sky's hourly and daily blocks carry their own block-level summary and icon next to
     * data, but these blocks hold only data.
     */
    private static JsonObject block(JsonArray data) {
        JsonObject json = new JsonObject();
        json.add("data", data);
        return json;
    }

    /** A day from its hours: extremes, the wettest hour's weather (else midday's), sun and moon. */
    private static JsonObject daily(double lat, double lng, TimeZone zone, long start, long end) {
        Sample midday = new Sample(lat, lng, (start + end) / 2);
        Sample wettest = midday;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, apparentMax = -Double.MAX_VALUE;
        double uvMax = 0, probability = 0, intensity = 0;
        for (long t = start; t < end; t += 3600) {
            Sample hour = new Sample(lat, lng, t);
            min = Math.min(min, hour.temperature);
            max = Math.max(max, hour.temperature);
            apparentMax = Math.max(apparentMax, hour.apparentTemperature);
            uvMax = Math.max(uvMax, hour.uvIndex);
            probability = Math.max(probability, hour.precipProbability);
            intensity += hour.precipIntensity * 3600 / (end - start);
            if (hour.precipIntensity > wettest.precipIntensity) {
                wettest = hour;
            }
        }
        JsonObject json = midday.json();
        json.remove("temperature");
        json.remove("apparentTemperature");
        json.addProperty("time", start);
        json.addProperty("summary", wettest.summary);
        json.addProperty("icon", wettest.icon.replace("-night", "-day"));
        if (wettest.precipType != null) {
            json.addProperty("precipType", wettest.precipType);
        }
        json.addProperty("precipIntensity", round(intensity, 4));
        json.addProperty("precipProbability", round(probability, 2));
        json.addProperty("temperatureMin", round(min, 2));
        json.addProperty("temperatureMax", round(max, 2));
        json.addProperty("apparentTemperatureMax", round(apparentMax, 2));
        json.addProperty("uvIndex", uvMax);
        long localDate = Math.floorDiv(start * 1000 + zone.getOffset(start * 1000), 86400000L);
        double noon = localDate * 86400 + 43200 - lng * 240;
        double cosHour = -Math.tan(Math.toRadians(lat)) * Math.tan(declination(localDate));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour)))) * 240;
        json.addProperty("sunriseTime", Math.round(noon - halfDay));
        json.addProperty("sunsetTime", Math.round(noon + halfDay));
        json.addProperty("moonPhase", round(((start - 947182440L) / 86400.0 / 29.530588853) % 1, 2));
        return json;
    }

    private static double declination(double daysSinceEpoch) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + daysSinceEpoch % 365.2422) / 365.2422);
    }

    private static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    /** Smooth noise in [-1, 1] along x, fixed by seed and channel. */
    private static double noise(long seed, int channel, double x) {
        long cell = (long) Math.floor(x);
        double s = (x - cell) * (x - cell) * (3 - 2 * (x - cell));
        return hash(seed, channel, cell) * (1 - s) + hash(seed, channel, cell + 1) * s;
    }

    private static double hash(long seed, int channel, long cell) {
        long h = seed * 0x9E3779B97F4A7C15L + channel * 0xC2B2AE3D27D4EB4FL + cell * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53) * 2 - 1;
    }

    /**
     * The weather at one place and time: a yearly cycle by latitude, a daily cycle by sun time,
     * and smooth day-to-day noise for temperature, clouds and wind; the rest follows from those.
     */
    private static final class Sample {
        final long time;
        final double temperature, apparentTemperature, dewPoint, humidity, pressure, windSpeed, windBearing,
                cloudCover, uvIndex, precipIntensity, precipProbability, ozone;
        final String precipType, icon, summary;

        Sample(double lat, double lng, long time) {
            this.time = time;
            double days = time / 86400.0;
            long seed = Math.round(lat * 10) * 100003 + Math.round(lng * 10);
            double season = Math.cos(2 * Math.PI * (days % 365.2422 - 201) / 365.2422) * Math.signum(lat);
            double sunHour = ((time / 3600.0 + lng / 15) % 24 + 24) % 24;
            double afternoon = Math.cos(2 * Math.PI * (sunHour - 15) / 24);
            cloudCover = Math.max(0, Math.min(1, 0.45 + 0.6 * noise(seed, 1, days * 1.5)));
            double celsius = 28 - 0.35 * Math.abs(lat) + 0.22 * Math.abs(lat) * season
                    + 5 * afternoon * (1 - 0.5 * cloudCover) + 4 * noise(seed, 0, days);
            humidity = round(Math.max(0.05, Math.min(1, 0.3 + 0.55 * cloudCover - 0.1 * afternoon)), 2);
            windSpeed = round(10 + 9 * noise(seed, 2, days * 2), 2);
            windBearing = Math.round((noise(seed, 3, days) + 1) * 180) % 360;
            pressure = round(1013 + 10 * noise(seed, 4, days) - 8 * (cloudCover - 0.5), 2);
            ozone = round(300 + 30 * noise(seed, 5, days), 2);
            precipIntensity = round(cloudCover > 0.8 ? (cloudCover - 0.8) * 0.5 : 0, 4);
            precipProbability = round(Math.max(0, Math.min(1, (cloudCover - 0.45) * 2)), 2);
            precipType = precipIntensity == 0 ? null : celsius < 0 ? "snow" : celsius < 2 ? "sleet" : "rain";
            double gamma = Math.log(humidity) + 17.62 * celsius / (243.12 + celsius);
            dewPoint = round(243.12 * gamma / (17.62 - gamma) * 1.8 + 32, 2);
            double f = celsius * 1.8 + 32;
            temperature = round(f, 2);
            apparentTemperature = round(f <= 50 && windSpeed > 3
                    ? 35.74 + 0.6215 * f - 35.75 * Math.pow(windSpeed, 0.16) + 0.4275 * f * Math.pow(windSpeed, 0.16)
                    : f >= 80 ? 0.5 * (f + 61 + (f - 68) * 1.2 + humidity * 100 * 0.094) : f, 2);
            double latRad = Math.toRadians(lat), declination = declination(days);
            double elevation = Math.asin(Math.sin(latRad) * Math.sin(declination)
                    + Math.cos(latRad) * Math.cos(declination) * Math.cos(Math.toRadians((sunHour - 12) * 15)));
            uvIndex = elevation > 0 ? Math.round(12 * Math.pow(Math.sin(elevation), 2) * (1 - 0.6 * cloudCover)) : 0;
            String daytime = elevation > 0 ? "-day" : "-night";
            if (precipType != null) {
                icon = precipType;
                summary = precipType.equals("sleet") ? "Sleet"
                        : (precipIntensity < 0.04 ? "Light " : "") + (precipType.equals("rain") ? "Rain" : "Snow");
            } else if (humidity > 0.8) {
                icon = "fog";
                summary = "Foggy";
            } else if (windSpeed > 17) {
                icon = "wind";
                summary = "Breezy";
            } else if (cloudCover > 0.7) {
                icon = "cloudy";
                summary = dewPoint >= 68 ? "Humid and Overcast" : "Overcast";
            } else if (cloudCover > 0.35) {
                icon = "partly-cloudy" + daytime;
                summary = dewPoint >= 68 ? "Humid and Partly Cloudy" : "Partly Cloudy";
            } else {
                icon = "clear" + daytime;
                summary = dewPoint >= 68 ? "Humid" : "Clear";
            }
        }

        JsonObject json() {
            JsonObject json = new JsonObject();
            json.addProperty("time", time);
            json.addProperty("summary", summary);
            json.addProperty("icon", icon);
            json.addProperty("precipIntensity", precipIntensity);
            json.addProperty("precipProbability", precipProbability);
            if (precipType != null) {
                json.addProperty("precipType", precipType);
            }
            json.addProperty("temperature", temperature);
            json.addProperty("apparentTemperature", apparentTemperature);
            json.addProperty("dewPoint", dewPoint);
            json.addProperty("humidity", humidity);
            json.addProperty("pressure", pressure);
            json.addProperty("windSpeed", windSpeed);
            json.addProperty("windBearing", windBearing);
            json.addProperty("cloudCover", round(cloudCover, 2));
            json.addProperty("uvIndex", uvIndex);
            json.addProperty("ozone", ozone);
            return json;
        }
    }

    private static final class Place {
        final String name, region, country, code, timezone;
        final double lat, lng;

        Place(String[] f) {
            name = f[1];
            region = f[2];
            country = f[3];
            code = f[4];
            lat = Double.parseDouble(f[5]);
            lng = Double.parseDouble(f[6]);
            timezone = f[7];
        }

        /**
         * Google's geocoding results also carry a place_id, plus a location_type and a viewport
         * inside geometry. These results have none of them.
         */
        JsonObject geocodeResult() {
            JsonArray components = new JsonArray();
            components.add(component(name, name, "locality"));
            components.add(component(region, region, "administrative_area_level_1"));
            components.add(component(country, code, "country"));
            JsonObject location = new JsonObject();
            location.addProperty("lat", lat);
            location.addProperty("lng", lng);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonArray types = new JsonArray();
            types.add("locality");
            types.add("political");
            JsonObject json = new JsonObject();
            json.add("address_components", components);
            json.addProperty("formatted_address", String.join(", ", new LinkedHashSet<>(Arrays.asList(name, region, country))));
            json.add("geometry", geometry);
            json.add("types", types);
            return json;
        }

        private static JsonObject component(String longName, String shortName, String type) {
            JsonArray types = new JsonArray();
            types.add(type);
            types.add("political");
            JsonObject json = new JsonObject();
            json.addProperty("long_name", longName);
            json.addProperty("short_name", shortName);
            json.add("types", types);
            return json;
        }
    }
}
