/*
 * Reads the whole body of a GET into a string, blocking the calling thread until it is done.
 */
package com.drasalia.weather.radar.widget.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking GET for callers already off the main thread.
 */
public class HttpClient {

    public String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each have a 5-second limit; going over either one throws an
        // IOException to the caller.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // getInputStream throws for error statuses, so only a successful body is returned; the
        // finally block disconnects in every case.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares, then leading
            // and trailing whitespace is trimmed.
            return body.toString("UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }
}
