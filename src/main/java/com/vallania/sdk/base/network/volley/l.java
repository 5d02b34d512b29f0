package com.vallania.sdk.base.network.volley;

import com.vallania.sdk.base.network.RequestInterceptor;

/** {@link OkHttpStack} under its obfuscated name. */
public class l extends OkHttpStack {
    public l(okhttp3.OkHttpClient client, RequestInterceptor requestInterceptor) { super(client, requestInterceptor); }
}
