package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.volley.VolleyError;

/**
 * Receives each ad response that an {@link AdLoader} hands out, or its load error.
 */
public interface AdResponseCallback {
    void onSuccess(AdResponse response);

    void onErrorResponse(VolleyError error);
}
