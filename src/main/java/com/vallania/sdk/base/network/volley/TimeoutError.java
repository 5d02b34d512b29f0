package com.vallania.sdk.base.network.volley;

/**
 * A {@link VolleyError} of this kind, as {@link com.vallania.sdk.base.network.volley.toolbox.BasicNetwork} reports it.
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
    public TimeoutError() {
    }

    public TimeoutError(NetworkResponse response) {
        super(response);
    }
}
