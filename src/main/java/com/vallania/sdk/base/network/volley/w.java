package com.vallania.sdk.base.network.volley;

/** {@link Response.ErrorListener} under its obfuscated name. */
public interface w extends Response.ErrorListener {}
