package com.vallania.sdk.base.network.volley;

/** {@link Response.Listener} under its obfuscated name. */
public interface x<T> extends Response.Listener<T> {}
