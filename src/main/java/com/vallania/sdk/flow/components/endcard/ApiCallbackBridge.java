/*
 * Executes each API call with the component context fixed at construction and passes the caller's
 * result callback through; state change notices are accepted and dropped.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * API 调用执行桥接器
 * 将 BaseFullscreenContainer.ContainerCallback 的调用转发到 ApiRegistry
 */
public final class ApiCallbackBridge implements BaseFullscreenContainer.ContainerCallback {
    public final ComponentContext flowContext;
    
    public ApiCallbackBridge(ComponentContext flowContext) {
        this.flowContext = flowContext;
    }
    
    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onApiCall(ApiCallConfig apiCall, ApiResultCallback callback) {
        // With a null context the call is dropped and the callback is never invoked, so callers
        // waiting on it get no result.
        if (flowContext != null) {
            ApiRegistry.INSTANCE.execute(apiCall, flowContext, callback);
        }
    }
}
