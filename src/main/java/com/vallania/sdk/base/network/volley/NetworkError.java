package com.vallania.sdk.base.network.volley;

/**
 * A {@link VolleyError} for a request that failed on the network or while its response was read.
 */
@SuppressWarnings("serial")
public class NetworkError extends VolleyError {
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
