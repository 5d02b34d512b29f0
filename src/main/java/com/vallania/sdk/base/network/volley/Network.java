package com.vallania.sdk.base.network.volley;

/**
 * Performs a request over the wire.
 */
public interface Network {
    NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
