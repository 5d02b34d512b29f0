package com.vallania.sdk.base.network.volley;

public class DefaultRetryPolicy implements RetryPolicy {
    public TimeoutPolicy retryPolicy;

    public int retryCount;

    /**
     * The timeout policy is built with 2500, and retryCount starts at 0.
     */
    public DefaultRetryPolicy() {
        retryPolicy = new TimeoutPolicy(2500);
    }

    public DefaultRetryPolicy(TimeoutPolicy timeoutPolicy) {
        this.retryPolicy = timeoutPolicy;
    }

    @Override
    public int getCurrentTimeout() {
        return retryPolicy.timeoutMs;
    }
}
