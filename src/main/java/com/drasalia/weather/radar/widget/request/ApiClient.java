package com.drasalia.weather.radar.widget.request;

import android.content.Context;

import com.a.a.a.l;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.drasalia.weather.radar.widget.BaseApplication;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.utility.DebugLog;

public class ApiClient {
    public void sendRequest(String _url, final String _tag, boolean cancelAll, final ResponseCallback callback) {

        l req = new l(0, _url,

                new p.b<String>() {
                    @Override
                    public void a(String response) {
                        String result = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + result);
                        if (callback != null)
                            callback.onResult(true, result == null ? "" : result);
                    }
                }, new p.a_2() {
                    @Override
                    public void a(u error) {
                        if (callback != null)
                            callback.onResult(true, error);
                    }
                }) {

            @Override
            protected p<String> a(k response) {
                try {
                    String parsed;
                    parsed = new String(response.b, "UTF-8");
                    return p.a(parsed, com.a.a.a.g.a(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        int socketTimeout = 5000;
        com.a.a.e policy = new com.a.a.e(socketTimeout,
                0,
                0.0F);
        req.a(policy);
        req.a(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().a(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }

    public void sendTypedRequest(String _url, final String _tag, boolean cancelAll, final RequestListener listener, final RequestType type) {

        l req = new l(0, _url,

                new p.b<String>() {
                    @Override
                    public void a(String response) {

                        String result = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + result);

                        if (listener != null) {
                            listener.onSuccess(type, result, "");
                        }
                    }
                }, new p.a_2() {
                    @Override
                    public void a(u error) {
                        android.util.Log.e("VolleyError", error.toString());
                        if (listener != null) {
                            if (error instanceof t) {
                                listener.onFailure(type, 408, "Network Error");
                            } else if (error instanceof com.a.a.l) {
                                listener.onFailure(type, 201, "Network Error");
                            } else if (error instanceof com.a.a.a_2) {
                                listener.onFailure(type, 401, "Network Error");
                            } else if (error instanceof s) {
                                listener.onFailure(type, 100, "Network Error");
                            } else if (error instanceof j) {
                                listener.onFailure(type, 102, "Network Error");
                            } else if (error instanceof m) {
                                listener.onFailure(type, 103, "Network Error");
                            }
                        }
                    }
                }) {

            @Override
            protected p<String> a(k response) {
                try {
                    String parsed;
                    parsed = new String(response.b, "UTF-8");
                    return p.a(parsed, com.a.a.a.g.a(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        int socketTimeout = 5000;
        com.a.a.e policy = new com.a.a.e(socketTimeout,
                0,
                0.0F);
        req.a(policy);
        req.a(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().a(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }


    public void sendTypedRequestWithTag(String _url, final String _tag, boolean cancelAll, final RequestListener listener, final RequestType type, final String extra) {

        l req = new l(0, _url,

                new p.b<String>() {
                    @Override
                    public void a(String response) {

                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));

                        if (listener != null) {
                            listener.onSuccess(type, WeatherUtils.decodeResponse(response), extra);
                        }
                    }
                }, new p.a_2() {
                    @Override
                    public void a(u error) {
                        android.util.Log.e("VolleyError", error.toString());
                        if (listener != null) {
                            if (error instanceof t) {
                                listener.onFailure(type, 408, "Network Error");
                            } else if (error instanceof com.a.a.l) {
                                listener.onFailure(type, 201, "Network Error");
                            } else if (error instanceof com.a.a.a_2) {
                                listener.onFailure(type, 401, "Network Error");
                            } else if (error instanceof s) {
                                listener.onFailure(type, 100, "Network Error");
                            } else if (error instanceof j) {
                                listener.onFailure(type, 102, "Network Error");
                            } else if (error instanceof m) {
                                listener.onFailure(type, 103, "Network Error");
                            }
                        }
                    }
                }) {

            @Override
            protected p<String> a(k response) {
                try {
                    String parsed;
                    parsed = new String(response.b, "UTF-8");
                    return p.a(parsed, com.a.a.a.g.a(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        int socketTimeout = 5000;
        com.a.a.e policy = new com.a.a.e(socketTimeout,
                0,
                0.0F);
        req.a(policy);
        req.a(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().a(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }

    public void sendRequestWithContext(final Context context, String _url, final String _tag, boolean cancelAll, final ResponseCallback callback) {
        l req = new l(0, _url,
                new p.b<String>() {
                    @Override
                    public void a(String response) {
                        if (callback != null)
                            callback.onResult(true, response);
                    }
                }, new p.a_2() {
                    @Override
                    public void a(u error) {
                        if (callback != null)
                            callback.onResult(false, String.valueOf(error));
                    }
                }) {

            @Override
            protected p<String> a(k response) {
                try {
                    String parsed;
                    parsed = new String(response.b, "UTF-8");
                    return p.a(parsed, com.a.a.a.g.a(response));
                } catch (Exception e) {

                    return null;
                }
            }
        };
        req.a(false);
        try {
            if (cancelAll) {
                BaseApplication.getInstance().getRequestQueue().a(_tag);
            }
            BaseApplication.getInstance().addToRequestQueue(req, _tag);
        } catch (Exception e) {

        }
    }


}
