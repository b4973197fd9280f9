/*
 * Sends GET requests through the application's shared Volley queue and reports results to
 * callbacks. Each method builds a StringRequest whose parseNetworkResponse reads the raw bytes as
 * UTF-8, turns off caching, optionally cancels queued requests with the same tag, then enqueues
 * the request under that tag. The methods differ in how they report. The first gives a
 * ResponseCallback the body decoded by WeatherUtils.decodeResponse. The next two give a
 * RequestListener a request type and numeric error codes, and the second of them also returns an
 * extra string. The last gives a ResponseCallback the undecoded body.
 */
package com.drasalia.weather.radar.widget.request;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.drasalia.weather.radar.widget.BaseApplication;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.utility.DebugLog;

public class ApiClient {
    /**
     * On success, the decoded body goes to onResult, with null replaced by an empty string. On
     * error, the VolleyError object itself is the second argument.
     */
    public void sendRequest(String _url, final String _tag, boolean cancelAll, final ResponseCallback callback) {

        StringRequest req = new StringRequest(Request.Method.GET, _url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + result);
                        if (callback != null)
                            callback.onResult(true, result == null ? "" : result);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult(true, error);
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed;
                    // Reads the body as UTF-8 whatever charset the response declares. It keeps the
                    // cache headers from HttpHeaderParser even though caching is turned off below.
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // Allows 5000 ms per attempt, with 0 retries and a 0.0 backoff multiplier, so each request
        // gets one try and ends in a TimeoutError after about five seconds.
        int socketTimeout = 5000;
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                0,
                0.0F);
        req.setRetryPolicy(policy);
        // Turns off caching, so every call goes to the network.
        req.setShouldCache(false);
        try {
            // Cancelling by tag first drops earlier requests with the same tag, and Volley
            // delivers nothing for cancelled requests, so only the newest one's callback runs.
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(_tag);
            }
            // Any exception while cancelling or enqueueing is swallowed; the request is then never
            // sent and the callback never fires.
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }

    /**
     * Reports through RequestListener and passes type back, so one listener can tell which request
     * finished. Success passes the decoded body with an empty extra.
     */
    public void sendTypedRequest(String _url, final String _tag, boolean cancelAll, final RequestListener listener, final RequestType type) {

        StringRequest req = new StringRequest(Request.Method.GET, _url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String result = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + result);

                        if (listener != null) {
                            listener.onSuccess(type, result, "");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every error's text is logged under the VolleyError tag before it is
                        // mapped to a code.
                        android.util.Log.e("VolleyError", error.toString());
                        if (listener != null) {
                            // The order matters. In Volley, NoConnectionError is a subclass of
                            // NetworkError, so it is tested first to get 201 rather than 102. For
                            // example, a timeout calls onFailure(type, 408, "Network Error"). An
                            // error of any other class matches no branch and calls nothing.
                            if (error instanceof TimeoutError) {
                                listener.onFailure(type, 408, "Network Error");
                            } else if (error instanceof com.android.volley.NoConnectionError) {
                                listener.onFailure(type, 201, "Network Error");
                            } else if (error instanceof com.android.volley.AuthFailureError) {
                                listener.onFailure(type, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                listener.onFailure(type, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                listener.onFailure(type, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                listener.onFailure(type, 103, "Network Error");
                            }
                        }
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed;
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        int socketTimeout = 5000;
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                0,
                0.0F);
        req.setRetryPolicy(policy);
        req.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }


    /**
     * Works like sendTypedRequest but returns extra in onSuccess, so a caller can tell apart
     * several requests of the same type. The body is decoded twice: once for the log and once for
     * the listener.
     */
    public void sendTypedRequestWithTag(String _url, final String _tag, boolean cancelAll, final RequestListener listener, final RequestType type, final String extra) {

        StringRequest req = new StringRequest(Request.Method.GET, _url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));

                        if (listener != null) {
                            listener.onSuccess(type, WeatherUtils.decodeResponse(response), extra);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        android.util.Log.e("VolleyError", error.toString());
                        if (listener != null) {
                            // Uses the same error-code mapping as sendTypedRequest, with the same
                            // subclass-first order.
                            if (error instanceof TimeoutError) {
                                listener.onFailure(type, 408, "Network Error");
                            } else if (error instanceof com.android.volley.NoConnectionError) {
                                listener.onFailure(type, 201, "Network Error");
                            } else if (error instanceof com.android.volley.AuthFailureError) {
                                listener.onFailure(type, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                listener.onFailure(type, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                listener.onFailure(type, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                listener.onFailure(type, 103, "Network Error");
                            }
                        }
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed;
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        int socketTimeout = 5000;
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                0,
                0.0F);
        req.setRetryPolicy(policy);
        req.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }

    /**
     * Delivers the raw body without decodeResponse. On error it calls onResult(false, ...) with
     * String.valueOf(error), the error's text form.
     */
    public void sendRequestWithContext(final Context context, String _url, final String _tag, boolean cancelAll, final ResponseCallback callback) {
        StringRequest req = new StringRequest(Request.Method.GET, _url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null)
                            callback.onResult(true, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onResult(false, String.valueOf(error));
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed;
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {

                    return null;
                }
            }
        };
        // No retry policy is set here, so the library's default timeout and retries apply instead
        // of the single five-second try used above.
        req.setShouldCache(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }


}
