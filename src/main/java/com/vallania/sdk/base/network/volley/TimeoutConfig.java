package com.vallania.sdk.base.network.volley;

import org.json.JSONObject;

/**
 * Connect, read and write timeouts of one group of requests, in milliseconds, as the settings and
 * the ad flow config carry them; 30 s each by default.
 */
public class TimeoutConfig {
    public long connectTimeout;
    public long readTimeout;
    public long writeTimeout;

    public TimeoutConfig() { this(30000L, 30000L, 30000L); }

    public TimeoutConfig(long connectTimeout, long readTimeout, long writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    /**
     * Missing keys keep 30 s.
     */
    public TimeoutConfig(JSONObject json) {
        this(30000L, 30000L, 30000L);
        if (json != null) {
            this.connectTimeout = json.optLong("connectTimeout", this.connectTimeout);
            this.readTimeout = json.optLong("readTimeout", this.readTimeout);
            this.writeTimeout = json.optLong("writeTimeout", this.writeTimeout);
        }
    }
}
