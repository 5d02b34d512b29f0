package com.vallania.sdk.base.network.volley;

/**
 * The timeout, in milliseconds, of a retry policy.
 */
public final class TimeoutPolicy {
    public final int timeoutMs;

    public TimeoutPolicy(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
