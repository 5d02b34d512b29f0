package com.vallania.sdk.base.network.volley;

import org.json.JSONObject;

/** The request timeouts ({@link u}) as the ad flow config reads them; 30 s each by default. */
public class TimeoutConfig extends v {
    public TimeoutConfig() { super(30000L, 30000L, 30000L); }
    public TimeoutConfig(long connectTimeout, long readTimeout, long writeTimeout) { super(connectTimeout, readTimeout, writeTimeout); }
    public TimeoutConfig(JSONObject json) { super(json); }
}
