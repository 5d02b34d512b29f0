/*
 * Connects a fullscreen end-card container to the flow's API registry: API calls from the
 * container are handled against the stored component context, and state changes are ignored.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;

public final class EndCardContainerCallback implements BaseFullscreenContainer.ContainerCallback {

    public final ComponentContext context;

    public EndCardContainerCallback(ComponentContext flowContext) {
        this.context = flowContext;
    }

    @Override
    public final void onStateChanged(int state) {
    }

    @Override
    public final void onApiCall(ApiCallConfig config, ApiResultCallback callback) {
        ComponentContext flowContext = this.context;
        // With no context the call is dropped and the result callback is never invoked.
        if (flowContext != null) {
            ApiRegistry.INSTANCE.handleApiCall(config, flowContext, callback);
        }

    }
}
