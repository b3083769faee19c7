/*
 * Sends one POST with a UTF-8 JSON body on a new background thread and reads the whole reply into
 * an HttpResponse. The reply, or the IOException, goes back through TaskScheduler, so
 * ResponseCallback methods run on the main looper. onFailure handles an IOException and onResponse
 * handles a read reply.
 */
package com.galsavo.google.billing.http;

import com.galsavo.google.billing.util.TaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    /**
     * 15000 ms is used for both the connect and the read timeout, so a stalled server fails after
     * about 15 s in either phase.
     */
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Posts a JSON body off the main thread and answers the callback on the main thread. A network
     * failure or an HTTP error status goes to onFailure.
     */
    public static void post(final String url, final String body, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Made before the try so the catch can pass it to onFailure; it carries no data.
                final HttpRequest request = new HttpRequest();
                final HttpResponse response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("utf-8"));
                    }
                    // HttpURLConnection.getInputStream throws for an HTTP error status, which is
                    // how such statuses reach onFailure.
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                        response = new HttpResponse(bytes.toByteArray());
                    }
                } catch (final IOException e) {
                    TaskScheduler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(request, e);
                        }
                    }, 0);
                    // Keeps onResponse from also being posted, and lets the compiler treat
                    // response as assigned below.
                    return;
                }
                TaskScheduler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                }, 0);
            }
        }).start();
    }
}
