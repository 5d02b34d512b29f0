package com.vallania.sdk.base.network.volley;

/**
 * Gives the timeout of a request.
 */
public interface RetryPolicy {
    int getCurrentTimeout();
}
