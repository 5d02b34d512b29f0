/*
 * Forwards a result to a callback held only through a WeakReference, so forwarding does not keep
 * that callback alive; once it is collected, results are silently discarded.
 */
package com.vallania.sdk.flow.api;

import java.lang.ref.WeakReference;

class WeakForwardingCallback implements ApiResultCallback {
    public final WeakReference<ApiResultCallback> callbackRef;
    public final StorageApiProvider provider;

    public WeakForwardingCallback(StorageApiProvider storageApiProvider, WeakReference<ApiResultCallback> weakReference) {
        this.provider = storageApiProvider;
        this.callbackRef = weakReference;
    }

    @Override
    public final void onResult(Object result) {
        ApiResultCallback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
