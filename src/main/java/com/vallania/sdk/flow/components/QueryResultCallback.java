/*
 * Holds the component, context and executor so that queryCachedAd can route its result to
 * handleQueryResult; onResult does the same for any other caller.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;

class QueryResultCallback implements ApiResultCallback {
    public final CacheVerifyComponent component;
    public final ComponentContext context;
    public final MainThreadCallback executor;
    public QueryResultCallback(CacheVerifyComponent component, ComponentContext context, MainThreadCallback executor) {
        this.component = component;
        this.context = context;
        this.executor = executor;
    }

    @Override
    public final void onResult(Object customResult) {
        component.handleQueryResult(context, customResult, executor);
    }
}
