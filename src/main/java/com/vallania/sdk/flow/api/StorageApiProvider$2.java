package com.vallania.sdk.flow.api;

import java.lang.ref.WeakReference;

/**
 * Synchronous result relay. Once the weakly held callback has been collected, results are dropped
 * silently.
 */
class StorageApiProvider$2 implements ApiResultCallback {
    public final WeakReference<ApiResultCallback> callbackRef;
    public final StorageApiProvider provider;

    public StorageApiProvider$2(StorageApiProvider storageApiProvider, WeakReference<ApiResultCallback> weakReference) {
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
