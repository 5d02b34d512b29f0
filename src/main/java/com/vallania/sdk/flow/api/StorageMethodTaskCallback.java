/*
 * Delivers a storage result for a StorageMethodTask, preferring the callback reachable through its
 * WeakReference and using the strongly held one only when that reference reads null.
 */
package com.vallania.sdk.flow.api;

import java.lang.ref.Reference;

class StorageMethodTaskCallback implements ApiResultCallback {
    public final StorageMethodTask outer;

    public StorageMethodTaskCallback(StorageMethodTask outer) {
        this.outer = outer;
    }

    @Override
    public final void onResult(Object result) {
        ApiResultCallback weakCallback = this.outer.callbackRef.get();
        if (weakCallback != null) {
            // The reference is read again; if it was cleared between the two reads, the result is
            // dropped instead of reaching the fallback.
            Reference weakRef = this.outer.callbackRef;
            ApiResultCallback strongCallback = (ApiResultCallback) weakRef.get();
            if (strongCallback != null) {
                strongCallback.onResult(result);
            }
        } else if (this.outer.callback != null) {
            // weak reference already cleared: fall back to the directly held callback
            this.outer.callback.onResult(result);
        }
    }
}
