/*
 * A retry policy whose only reported value is its TimeoutPolicy's timeout; retryCount is never
 * read or written here.
 */
package com.vallania.sdk.base.network.volley;

public class DefaultRetryPolicy implements RetryPolicy {
    public TimeoutPolicy retryPolicy;

    public int retryCount;

    public DefaultRetryPolicy() {
        // With no arguments the timeout is 2500 ms.
        retryPolicy = new TimeoutPolicy(2500);
    }

    public DefaultRetryPolicy(TimeoutPolicy timeoutPolicy) {
        this.retryPolicy = timeoutPolicy;
    }

    public DefaultRetryPolicy(int timeoutMs) {
        this(new TimeoutPolicy(timeoutMs));
    }

    /**
     * From request timeouts: the read timeout is the socket timeout of the request.
     */
    public DefaultRetryPolicy(TimeoutConfig timeouts) {
        // The cast narrows readTimeout to an int before it becomes the timeout.
        this(new TimeoutPolicy((int) timeouts.readTimeout));
    }

    @Override
    public int getCurrentTimeout() {
        return retryPolicy.timeoutMs;
    }
}
