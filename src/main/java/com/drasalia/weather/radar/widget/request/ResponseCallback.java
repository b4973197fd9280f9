/*
 * A callback with a success flag; the type of the result depends on that flag.
 */
package com.drasalia.weather.radar.widget.request;

/**
 * The plain callback of ApiClient: the body on success, the error (a VolleyError or its text)
 * otherwise.
 */
public interface ResponseCallback {
    void onResult(boolean success, Object result);
}
