package com.vallania.sdk.base.network.host;

/**
 * Sends one request to the given base host; the callback decides whether to try the next host.
 */
public interface AdUrlHandler {
    void request(String host, MainHostCallback callback);
}
