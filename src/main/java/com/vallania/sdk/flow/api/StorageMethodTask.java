/*
 * Carries one storage call to a worker thread. It captures the action, its parameters and both
 * forms of the caller's callback. When run, it calls StorageApiProvider.handleMethod with a
 * StorageMethodTaskCallback that chooses between those callbacks.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.lang.ref.WeakReference;

class StorageMethodTask implements Runnable {
    public final String method;
    public final Object params;
    public final ComponentIntermediateState paramsData;
    public final WeakReference<ApiResultCallback> callbackRef;
    public final ApiResultCallback callback;
    public final StorageApiProvider provider;

    /**
     * componentContext is accepted but not stored, so the task cannot reach it.
     */
    public StorageMethodTask(StorageApiProvider storageApiProvider, String method, Object params, ComponentIntermediateState paramsData, ComponentContext componentContext, WeakReference<ApiResultCallback> weakReference, ApiResultCallback callback) {
        this.provider = storageApiProvider;
        this.method = method;
        this.params = params;
        this.paramsData = paramsData;
        this.callbackRef = weakReference;
        this.callback = callback;
    }

    @Override
    public final void run() {
        StorageApiProvider.handleMethod(this.method, this.params, this.paramsData, new StorageMethodTaskCallback(this));
    }
}
