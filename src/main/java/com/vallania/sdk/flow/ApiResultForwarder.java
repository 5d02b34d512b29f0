/*
 * Adapts an ApiResultCallback to a ComponentIntermediateState by forwarding each result, tagged
 * with the state's type, to that state's progress handler.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

public final class ApiResultForwarder implements ApiResultCallback {
    public final ComponentIntermediateState request;

    public ApiResultForwarder(ComponentIntermediateState request) {
        this.request = request;
    }

    @Override
    public void onResult(Object result) {
        // Progress is read at call time, so a state without a handler drops the result.
        if (this.request.progress != null) {
            this.request.progress.handleResult(this.request.type, result);
        }
    }
}
