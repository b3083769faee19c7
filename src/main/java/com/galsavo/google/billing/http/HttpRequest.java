package com.galsavo.google.billing.http;

/**
 * The request that failed, handed to ResponseCallback.onFailure.
 */
public class HttpRequest {
}
