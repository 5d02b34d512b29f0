package com.vallania.sdk.base.network.volley;

/**
 * A {@link VolleyError} of this kind, as {@link com.vallania.sdk.base.network.volley.toolbox.BasicNetwork} reports it.
 */
@SuppressWarnings("serial")
public class RedirectError extends VolleyError {
    public RedirectError() {
    }

    public RedirectError(NetworkResponse response) {
        super(response);
    }
}
