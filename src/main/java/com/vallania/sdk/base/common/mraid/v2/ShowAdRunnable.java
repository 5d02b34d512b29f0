/*
 * Runnable that hands one bridge to the handler's onBridgeReady: the expanded bridge when flag is
 * set and it exists, otherwise the default bridge.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class ShowAdRunnable implements Runnable {
    public final boolean flag;
    public final MraidBridgeHandler manager;

    public ShowAdRunnable(MraidBridgeHandler manager2, boolean flag2) {
        this.manager = manager2;
        this.flag = flag2;
    }

    @Override
    public final void run() {
        MraidBridge expandedWebView = this.manager.expandedBridge;
        // With flag true but no expanded bridge, it falls through to the default bridge, and does
        // nothing if that is null as well.
        if (this.flag && expandedWebView != null) {
            this.manager.onBridgeReady(expandedWebView);
            return;
        }
        MraidBridge primaryBridge = this.manager.defaultBridge;
        if (primaryBridge != null) {
            this.manager.onBridgeReady(primaryBridge);
        }
    }
}
