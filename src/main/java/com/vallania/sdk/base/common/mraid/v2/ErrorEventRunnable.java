/*
 * Handles an error event by passing its ComponentError to the ad view's bridge manager. It then
 * refreshes the ad view, unless the bridge manager is interactive and the error is a web view load
 * timeout. Any Throwable raised along the way is swallowed, so a failed report never escapes run.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.mraid.v2.event.MraidEvent;
import com.vallania.sdk.flow.model.ComponentError;

public final class ErrorEventRunnable implements Runnable {
    public final MraidEvent event;
    public final MraidAdView controller;

    public ErrorEventRunnable(MraidAdView controller, MraidEvent event) {
        this.controller = controller;
        this.event = event;
    }

    @Override
    public final void run() {
        try {
            ErrorEvent errorEvent = (ErrorEvent) this.event;
            ComponentError error = errorEvent.error;
            controller.bridgeManager.onError(error, null, false);
            if (controller.bridgeManager.isInteractive() && error.getErrorCode() == ComponentError.CODE_LOAD_WEBVIEW_TIMEOUT) {
                return;
            }
            controller.refresh();
        } catch (Throwable exception) {
            // failures while reporting the error are ignored
        }
    }
}
