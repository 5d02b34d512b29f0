/*
 * Applies a posted error event to the ad view's state controller and then refreshes the host. The
 * refresh is skipped only when the controller is interactive and the error is a webview load
 * timeout; any throwable is swallowed.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.mraid.v2.event.MraidEvent;
import com.vallania.sdk.flow.model.ComponentError;

public final class ErrorEventTask implements Runnable {

    public final MraidAdView host;
    public final MraidEvent errorEvent;

    public ErrorEventTask(MraidAdView host, MraidEvent errorEvent) {
        this.host = host;
        this.errorEvent = errorEvent;
    }

    @Override
    public final void run() {
        try {
            // A non-ErrorEvent argument throws ClassCastException here, which the catch below
            // swallows, so nothing is reported and no refresh happens.
            ComponentError error = ((ErrorEvent) errorEvent).error;
            StateController bridgeEngine = host.bridgeManager;
            bridgeEngine.onError(error, null, false);
            // An interactive ad that hits the webview load timeout keeps its current content;
            // every other error reaches host.refresh().
            if (host.bridgeManager.isInteractive() && error.getErrorCode() == ComponentError.CODE_LOAD_WEBVIEW_TIMEOUT) {
                return;
            }
            host.refresh();
        } catch (Throwable ignored) {
        }
    }
}
