/*
 * Forwards a result only while the weakly referenced callback is still reachable; the provider
 * argument is not stored.
 */
package com.vallania.sdk.flow.api;

import java.lang.ref.WeakReference;

class WeakResultCallback implements ApiResultCallback {
    public final WeakReference callbackRef;

    public WeakResultCallback(StorageApiProvider provider, WeakReference callbackRef) {
        this.callbackRef = callbackRef;
    }

    /**
     * If the reference has been cleared, the result is dropped without any log.
     */
    public final void onResult(Object result) {
        ApiResultCallback callback = (ApiResultCallback) this.callbackRef.get();
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
