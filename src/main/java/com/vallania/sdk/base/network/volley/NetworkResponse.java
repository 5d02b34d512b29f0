/*
 * An immutable holder for one network answer: status code, body bytes, headers and the
 * not-modified flag.
 */
package com.vallania.sdk.base.network.volley;

import java.util.Collections;
import java.util.Map;

/**
 * The raw answer of the network: status, body bytes and headers.
 */
public class NetworkResponse {

    public final int statusCode;

    public final byte[] data;

    public final Map<String, String> headers;

    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        // Null headers become an empty map, so readers need no null check.
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.notModified = notModified;
    }
}
