package com.vallania.sdk.base.network.volley;

import org.json.JSONObject;

/**
 * Connect, read and write timeouts of one group of requests, in milliseconds (a_2, b, c), as the
 * settings carry them.
 */
public class u {
    public long a_2;
    public long b;
    public long c;

    public u(long connectTimeout, long readTimeout, long writeTimeout) {
        this.a_2 = connectTimeout;
        this.b = readTimeout;
        this.c = writeTimeout;
    }

    /**
     * Missing keys keep 30 s.
     */
    public u(JSONObject json) {
        this(30000L, 30000L, 30000L);
        if (json != null) {
            this.a_2 = json.optLong("connectTimeout", this.a_2);
            this.b = json.optLong("readTimeout", this.b);
            this.c = json.optLong("writeTimeout", this.c);
        }
    }
}
