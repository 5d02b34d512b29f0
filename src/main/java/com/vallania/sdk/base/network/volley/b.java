package com.vallania.sdk.base.network.volley;

/** {@link Cache.Entry} under its obfuscated name. */
public class b extends Cache.Entry {}
