package com.vallania.sdk.base.network.volley;

/**
 * Picks the requests that cancelAll cancels.
 */
public interface RequestFilter {
    boolean apply(Request<?> request);
}
