/*
 * Passes each result unchanged to the wrapped callback, and drops it silently when that callback
 * is null, so finalTrack can be given a null callback.
 */
package com.vallania.sdk.flow.api;

/**
 * 原样传递结果
 */
class ForwardingCallback implements ApiResultCallback {
    public final ApiResultCallback callback;

    public ForwardingCallback(ApiResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResult(Object result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
