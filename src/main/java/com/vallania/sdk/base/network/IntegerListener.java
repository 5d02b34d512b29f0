package com.vallania.sdk.base.network;

/**
 * Outcome of a direct request that only reports its status: the 2xx code, or a description of the
 * failure.
 */
public interface IntegerListener {
    void onSuccess(Object response);

    void onFailure(String message);
}
