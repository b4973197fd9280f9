/*
 * Wraps a single IP-location call. It sends the request through ApiClient with itself as the
 * listener, clears its own flag on either outcome, and then forwards the result unchanged to the
 * listener it was built with.
 */
package com.drasalia.weather.radar.widget.request;

import android.content.Context;

/**
 * Looks up the location of the device's IP address through the gateway and reports it as
 * CURRENT_LOCATION_IP. Requesting stays true until the answer is reported.
 */
public class CurrentLocationRequest implements RequestListener {
    private final RequestListener listener;
    /**
     * True from request until either callback arrives; a failure clears it just as a success does.
     */
    private boolean requesting;

    public CurrentLocationRequest(RequestListener listener) {
        this.listener = listener;
    }

    public void request(Context context) {
        requesting = true;
        new ApiClient().sendTypedRequest(UrlBuilder.ipFindRequestUrl(), RequestType.CURRENT_LOCATION_IP.name(),
                false, this, RequestType.CURRENT_LOCATION_IP);
    }

    /**
     * Same call as request and requestCurrentLocation; all three names send one request each time.
     */
    public void execute(Context context) {
        request(context);
    }

    public void requestCurrentLocation(Context context) {
        request(context);
    }

    public boolean isRequesting() {
        return requesting;
    }

    @Override
    public void onSuccess(RequestType type, String result, String extra) {
        // Cleared before forwarding, so the listener already sees isRequesting() as false and may
        // start a new request from its callback.
        requesting = false;
        listener.onSuccess(type, result, extra);
    }

    @Override
    public void onFailure(RequestType type, int errorCode, String error) {
        requesting = false;
        listener.onFailure(type, errorCode, error);
    }
}
