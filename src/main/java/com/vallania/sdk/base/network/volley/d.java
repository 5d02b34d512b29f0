package com.vallania.sdk.base.network.volley;

/** {@link DefaultRetryPolicy} under its obfuscated name, built from a timeout in milliseconds. */
public class d extends DefaultRetryPolicy {
    public d(int timeoutMs) { super(new TimeoutPolicy(timeoutMs)); }
    /** From request timeouts: the read timeout is the socket timeout of the request. */
    public d(TimeoutConfig timeouts) { super(new TimeoutPolicy((int) timeouts.readTimeout)); }
}
