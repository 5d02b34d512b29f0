/*
 * Wraps the unload notice in a Runnable so it can be queued and run later; running it hands one
 * error event to the handler's host.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Reports the creative's unload call to the layout manager as ErrorEvent 40004.
 */
public final class UnloadRunnable implements Runnable {
    public final MraidBridgeHandler manager;

    public UnloadRunnable(MraidBridgeHandler manager2) {
        this.manager = manager2;
    }

    @Override
    public final void run() {
        // Each run builds a new ErrorEvent, so running this twice reports the unload twice.
        this.manager.host.post(new ErrorEvent(new ComponentError(ComponentError.CODE_WEBVIEW_UNLOAD, "ad call unload")));
    }
}
