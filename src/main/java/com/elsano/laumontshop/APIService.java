/*
 * Sends the device's location, push token, device id and app name to the server's set-vars
 * endpoint as a URL-encoded form POST. Each call starts its own background thread, so the caller
 * returns at once and never learns the outcome. A non-200 status or an I/O error is only logged
 * under Constants.LOG.
 */
package com.elsano.laumontshop;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class APIService {
    public static void sendSetVars(String latitude, String longitude, String token, String uuid, String app) {
        // A new thread per call keeps the network I/O off the caller's thread, because Android
        // throws NetworkOnMainThreadException for network calls made on the main thread.
        new Thread(() -> {
            try {
                // Each value is encoded on its own, so an '&' or '=' inside a token cannot split a
                // field, while plain values pass unchanged, e.g.
                // "latitude=41.3851&longitude=2.1734&...".
                byte[] body = ("latitude=" + URLEncoder.encode(latitude, "UTF-8")
                        + "&longitude=" + URLEncoder.encode(longitude, "UTF-8")
                        + "&token=" + URLEncoder.encode(token, "UTF-8")
                        + "&uuid=" + URLEncoder.encode(uuid, "UTF-8")
                        + "&app=" + URLEncoder.encode(app, "UTF-8")).getBytes(StandardCharsets.UTF_8);
                HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.storefront.example/api/setvars").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Without doOutput, getOutputStream throws ProtocolException.
                connection.setDoOutput(true);
                // try-with-resources closes the stream, which completes the body before the
                // response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                if (connection.getResponseCode() != 200)
                    Log.w(Constants.LOG, "sendSetVars failed: HTTP " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                Log.w(Constants.LOG, "sendSetVars failed", e);
            }
        }).start();
    }
}
