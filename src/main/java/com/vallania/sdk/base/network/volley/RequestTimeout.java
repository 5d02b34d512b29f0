package com.vallania.sdk.base.network.volley;

/**
 * Connect, read and write timeouts of one request, in milliseconds.
 */
public final class RequestTimeout {
    public final long connectTimeout;
    public final long readTimeout;
    public final long writeTimeout;

    public RequestTimeout(long connectTimeout, long readTimeout, long writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }
}
