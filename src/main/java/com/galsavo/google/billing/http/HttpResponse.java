/*
 * Raw reply bytes; only the http package can construct one.
 */
package com.galsavo.google.billing.http;

public class HttpResponse {
    public final byte[] body;

    HttpResponse(byte[] body) {
        this.body = body;
    }
}
