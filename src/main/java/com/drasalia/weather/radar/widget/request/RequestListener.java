/*
 * Receives typed request results: the decoded body and an extra string, or a numeric error code.
 */
package com.drasalia.weather.radar.widget.request;

public interface RequestListener {
    public void onSuccess(RequestType type, String result,String extra);
    public void onFailure(RequestType type, int errorCode, String error);
}
