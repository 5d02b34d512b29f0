package com.vallania.sdk.flow.api;

/** Answer of an API provider's method (null when the call failed). */
public interface ApiResultCallback {
    void onResult(Object result);

    // The 2.0.4 providers answer through these two names.
    default void onSuccess(Object result) { onResult(result); }

    default void onFailure(Object error) { onResult(null); }
}
