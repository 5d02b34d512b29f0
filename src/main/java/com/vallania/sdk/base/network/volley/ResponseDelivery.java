package com.vallania.sdk.base.network.volley;

/**
 * Hands a parsed response or error to the request's listeners.
 */
public interface ResponseDelivery {
    void deliver(Request request, Response response);
}
