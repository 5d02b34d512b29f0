package com.vallania.sdk.base.network;

import okhttp3.OkHttpClient;

/**
 * Holds the OkHttp client that file downloads derive their per-request clients from.
 */
public final class HttpClientManager {
    public static volatile HttpClientManager instance;

    public final OkHttpClient client = new OkHttpClient();
}
