package com.vallania.sdk.base.network;

/**
 * Tagged onto the requests of a queue: its errorType picks the retry count that
 * {@link RetryInterceptor} reads from the settings (0 network, 2 timeout, else default).
 */
public class RequestInterceptor {
    public int errorType;
}
