/*
 * The two outcomes HttpClient.post reports: an IOException or the read reply body.
 */
package com.galsavo.google.billing.http;

import java.io.IOException;

/**
 * Called on the main thread.
 */
public interface ResponseCallback {
    void onFailure(HttpRequest request, IOException e);

    void onResponse(HttpResponse response);
}
