/*
 * Routes a result to handleQueryResult the way QueryResultCallback does, but first calls
 * logDuration(19). It serves the non-banner path, where both CustomParamsCallback and the
 * send-failure branch in execute feed it.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;

class QueryResultLogCallback implements ApiResultCallback {
    public final CacheVerifyComponent component;
    public final ComponentContext context;
    public final MainThreadCallback executor;
    public QueryResultLogCallback(CacheVerifyComponent component, ComponentContext context, MainThreadCallback executor) {
        this.component = component;
        this.context = context;
        this.executor = executor;
    }
    @Override
    public final void onResult(Object customResult) {
        VallaniaLog.logDuration(19);
        component.handleQueryResult(context, customResult, executor);
    }
}
