/*
 * Reports the component error carried by an MRAID event to the ad view's bridge manager, then
 * refreshes the view, except when the error is a webview load timeout while the bridge is still
 * interactive.
 */
package com.vallania.sdk.base.common.mraid.v2;

import com.vallania.sdk.base.common.mraid.v2.event.ComponentErrorEvent;
import com.vallania.sdk.base.common.mraid.v2.event.MraidEvent;
import com.vallania.sdk.flow.model.ComponentError;

public final class ComponentErrorTask implements Runnable {
    public final MraidEvent componentEvent;

    public final MraidAdView bridge;

    public ComponentErrorTask(MraidAdView bridge, MraidEvent componentEvent) {
        this.bridge = bridge;
        this.componentEvent = componentEvent;
    }

    @Override
    public final void run() {
        try {
            // The cast assumes a ComponentErrorEvent; any other event type throws here, the catch
            // swallows it, and neither the report nor the refresh happens.
            ComponentError error = ((ComponentErrorEvent) componentEvent).error;
            bridge.bridgeManager.onError(error, null, false);
            // 40002 does not release the view while the bridge is still ready
            if (bridge.bridgeManager.isInteractive() && error.getErrorCode() == ComponentError.CODE_LOAD_WEBVIEW_TIMEOUT) {
                return;
            }
            // This line is reached for every other error code, and for a load timeout once the
            // bridge is no longer interactive.
            bridge.refresh();

        } catch (Throwable ignore) {

        }

    }
}
