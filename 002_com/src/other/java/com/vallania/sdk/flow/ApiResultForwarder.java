/*
 * Forwards an API result to the listener held by the given SceneState, tagged with that state's
 * key, and does nothing when no listener is set.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.model.SceneState;

public final class ApiResultForwarder implements ApiResultCallback {
    public final SceneState data;

    public ApiResultForwarder(SceneState data) {
        this.data = data;
    }

    @Override
    public final void onResult(Object result) {
        if (data.listener!= null) {
            data.listener.onResult(data.key, result);
        }
    }
}
