/*
 * Delivers a result to the weakly held callback while it is reachable, and falls back to the
 * strongly held callback otherwise.
 */
package com.vallania.sdk.flow.api;

import java.lang.ref.WeakReference;

class OwnerResultCallback implements ApiResultCallback {
    public final WeakReference<ApiResultCallback> callbackRef;
    public final ApiResultCallback callback;

    public OwnerResultCallback(WeakReference<ApiResultCallback> callbackRef, ApiResultCallback callback) {
        this.callbackRef = callbackRef;
        this.callback = callback;
    }

    public final void onResult(Object result) {
        // Calling get twice lets the referent be cleared between the calls, and the null check on
        // target prevents a throw in that case. When both fields hold the same callback, the
        // strong field keeps it reachable.
        if (callbackRef.get() != null) {
            ApiResultCallback target = callbackRef.get();
            if (target != null) {
                target.onResult(result);
            }
        } else if (callback != null) {
            // 弱引用已失效时改用强引用回调
            callback.onResult(result);
        }
    }
}
