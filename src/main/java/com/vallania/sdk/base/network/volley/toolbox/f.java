package com.vallania.sdk.base.network.volley.toolbox;

/** {@link HttpHeaderParser} under its obfuscated name. */
public class f extends HttpHeaderParser {}
