package com.galsavo.google.billing.http;

public class HttpRequest {
    public final String url;
    public final String body;

    HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
