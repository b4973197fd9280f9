package com.drasalia.weather.radar.widget.request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.LocationNetwork;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.drasalia.weather.radar.widget.AppDriver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's request classes against the gateway stand-in, through Volley and the JVM proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRequestTest {
    @Before
    public void startGateway() throws Exception {
        AppDriver.startGateway();
    }

    @Test
    public void forecastsForTwoPlacesArriveParsedAndDiffer() throws Exception {
        Answer newYork = new Answer();
        Answer sydney = new Answer();
        new WeatherRequest(newYork).fetchWeather(40.7128, -74.006, 0L);
        new WeatherRequest(sydney).fetchWeather(-33.8688, 151.2093, 0L);
        WeatherEntity a = WeatherUtils.parseWeather(newYork.await());
        WeatherEntity b = WeatherUtils.parseWeather(sydney.await());

        assertEquals(RequestType.WEATHER_REQUEST, newYork.type);
        assertEquals("America/New_York", a.getTimezone());
        assertEquals("Australia/Sydney", b.getTimezone());
        assertEquals(8, a.getDaily().getData().size());
        assertEquals(49, a.getHourly().getData().size());
        assertNotEquals(a.getCurrently().getTemperature(), b.getCurrently().getTemperature(), 0.001);
        assertNotEquals(a.getDaily().getData().get(0).getSunriseTime(), b.getDaily().getData().get(0).getSunriseTime());
    }

    @Test
    public void geocodeSearchFindsACityAndNothingForNonsense() throws Exception {
        Answer paris = new Answer();
        Answer nonsense = new Answer();
        new ApiClient().sendTypedRequest(UrlBuilder.geocodeAddressUrl("Paris"), "paris", false, paris, RequestType.LOCATION_REQUEST);
        new ApiClient().sendTypedRequest(UrlBuilder.geocodeAddressUrl("Qxzvw Blorp"), "nonsense", false, nonsense, RequestType.LOCATION_REQUEST);
        List<Address> found = results(paris.await());
        List<Address> none = results(nonsense.await());

        assertEquals(1, found.size());
        assertEquals("Paris, Ile-de-France, France", found.get(0).getFormatted_address());
        assertEquals(48.8566, found.get(0).getGeometry().getLocation().getLat(), 0.001);
        assertEquals(2.3522, found.get(0).getGeometry().getLocation().getLng(), 0.001);
        assertTrue(none.isEmpty());
        assertTrue(nonsense.result.contains("ZERO_RESULTS"));
    }

    @Test
    public void ipLookupGivesACountryCode() throws Exception {
        Answer answer = new Answer();
        CurrentLocationRequest request = new CurrentLocationRequest(answer);
        request.request(RuntimeEnvironment.getApplication());
        assertTrue(request.isRequesting());
        LocationNetwork location = new Gson().fromJson(answer.await(), LocationNetwork.class);

        assertEquals(RequestType.CURRENT_LOCATION_IP, answer.type);
        assertEquals("US", location.country_code);
        assertEquals("New York", location.getCity());
        assertNotEquals(0, location.getLatitude(), 0.001);
    }

    private static List<Address> results(String body) {
        Gson gson = new Gson();
        return gson.fromJson(gson.fromJson(body, JsonObject.class).get("results"), new TypeToken<List<Address>>() {
        }.getType());
    }

    private static class Answer implements RequestListener {
        RequestType type;
        String result;
        boolean done;

        @Override
        public void onSuccess(RequestType type, String result, String extra) {
            this.type = type;
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(RequestType type, int errorCode, String error) {
            this.type = type;
            done = true;
        }

        /** Runs the main looper, where Volley delivers, until the answer came (at most 10 s). */
        String await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("no answer", done);
            assertNotNull("request failed", result);
            return result;
        }
    }
}
