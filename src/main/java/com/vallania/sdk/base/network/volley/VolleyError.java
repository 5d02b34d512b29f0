/*
 * An exception for request failures that can carry the NetworkResponse behind the failure. Only
 * the NetworkResponse constructor sets that field; every other constructor leaves it null, so
 * getStatusCode() returns -1.
 */
package com.vallania.sdk.base.network.volley;

/**
 * 网络请求Error
 * Exception style class encapsulating Volley errors
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;
    /**
     * It is mutable and no constructor sets it, so it stays 0 until it is assigned elsewhere.
     */
    public        long           networkTimeMs;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public VolleyError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    /**
     * The HTTP status of the network response, or -1 without one.
     */
    public int getStatusCode() {
        return networkResponse != null ? networkResponse.statusCode : -1;
    }
}
