package com.vallania.sdk.base.network;

/**
 * Typed result of a direct request: the parsed value, or the error.
 */
public interface BidCallback<T> {
    void onSuccess(T result);

    void onError(Throwable error);
}
