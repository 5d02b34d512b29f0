package com.vallania.sdk.base.network.volley;

/** {@link Response} under its obfuscated name. */
public class y<T> extends Response<T> {
    public y(T result, Cache.Entry cacheEntry) { super(result, cacheEntry); }
    public y(VolleyError error) { super(error); }
}
