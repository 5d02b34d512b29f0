/*
 * Timeout task that reports a component time-out by posting an "adError" callback with the
 * time-out error code through the AdFlowManager.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.flow.model.ComponentError;

public final class AdErrorRunnable implements Runnable {

    public final AdFlowManager sceneExecutor;

    public AdErrorRunnable(AdFlowManager sceneExecutor) {
        this.sceneExecutor = sceneExecutor;
    }

    @Override
    public final void run() {
        sceneExecutor.postCallback("adError", new ComponentError(ComponentError.LOAD_FAILED_COMPONENT_TIME_OUT));
    }
}
