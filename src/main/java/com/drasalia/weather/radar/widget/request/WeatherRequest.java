/*
 * Builds a gateway URL, for either the current forecast or a given day, and sends it through a new
 * ApiClient with the request type as tag, so the listener passed in receives the result. A
 * forecast call carries the stored address as its extra; an hourly call carries the time.
 */
package com.drasalia.weather.radar.widget.request;

/**
 * Forecast requests through the gateway. The forecast for now comes back with this request's
 * type and its address as extra; one day's hours come back as WEATHER_REQUEST_HOURLY with the
 * day's time (seconds) as extra.
 */
public class WeatherRequest {
    /**
     * Type sent with forecast calls; the one-argument constructor uses WEATHER_REQUEST.
     */
    private final RequestType type;
    private final RequestListener listener;
    private boolean loading;
    /**
     * Sent as the extra of forecast calls. It is read at send time, so setAddress must come before
     * fetchWeather; until then the extra is "".
     */
    private String address = "";

    public WeatherRequest(RequestListener listener) {
        this(RequestType.WEATHER_REQUEST, listener);
    }

    public WeatherRequest(RequestType type, RequestListener listener) {
        this.type = type;
        this.listener = listener;
    }

    /**
     * A time of 0 or less asks for the forecast from now on, a later time for that day.
     */
    public void fetchWeather(double latitude, double longitude, long time) {
        loading = true;
        // For example, a time of 0 or -1 uses forecastUrl, while any time of 1 second or more uses
        // timeMachineUrl.
        String url = time > 0 ? UrlBuilder.timeMachineUrl(latitude, longitude, time)
                : UrlBuilder.forecastUrl(latitude, longitude);
        new ApiClient().sendTypedRequestWithTag(url, type.name(), false, listener, type, address);
    }

    /**
     * Same as requestWeatherForWidget; both only forward to fetchWeather.
     */
    public void requestWeather(double latitude, double longitude, long time) {
        fetchWeather(latitude, longitude, time);
    }

    public void requestWeatherForWidget(double latitude, double longitude, long time) {
        fetchWeather(latitude, longitude, time);
    }

    /**
     * Always a time-machine call, even for time 0, and always typed WEATHER_REQUEST_HOURLY
     * whatever type this object was built with.
     */
    public void requestHourlyWeather(double latitude, double longitude, long time) {
        loading = true;
        new ApiClient().sendTypedRequestWithTag(UrlBuilder.timeMachineUrl(latitude, longitude, time),
                RequestType.WEATHER_REQUEST_HOURLY.name(), false, listener,
                RequestType.WEATHER_REQUEST_HOURLY, String.valueOf(time));
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Alias of setLoading.
     */
    public void setRequesting(boolean requesting) {
        setLoading(requesting);
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
