package com.vallania.sdk.base.network.volley;

import org.json.JSONObject;

/** {@link u} under its other obfuscated name. */
public class v extends u {
    public v(long connectTimeout, long readTimeout, long writeTimeout) { super(connectTimeout, readTimeout, writeTimeout); }
    public v(JSONObject json) { super(json); }
}
