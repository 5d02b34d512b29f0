/*
 * Wraps a callback and passes each result straight to it, dropping the result when the wrapped
 * callback is null.
 */
package com.vallania.sdk.flow.api;

class ForwardingCallback implements ApiResultCallback {

    public final ApiResultCallback callback;

    public ForwardingCallback(ApiResultCallback cb) {
        this.callback = cb;
    }

    @Override
    public final void onResult(Object result) {
        if(callback != null) callback.onResult(result);
    }
}
