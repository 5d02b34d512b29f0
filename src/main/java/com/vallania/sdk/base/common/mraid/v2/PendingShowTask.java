/*
 * Reports a bridge as ready. It uses the expanded bridge when asked to and one exists, otherwise
 * the default bridge, and does nothing when neither is set.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class PendingShowTask implements Runnable{
    public final boolean preferPrimary;
    public final MraidBridgeHandler controller;

    public PendingShowTask(MraidBridgeHandler controller, boolean preferPrimary) {
        this.controller = controller;
        this.preferPrimary = preferPrimary;
    }

    @Override
    public final void run() {
        // When preferPrimary is true but expandedBridge is null, control falls through to
        // defaultBridge.
        if (preferPrimary && controller.expandedBridge != null) {
            controller.onBridgeReady(controller.expandedBridge);
            return;
        }
        if (controller.defaultBridge != null) {
            controller.onBridgeReady(controller.defaultBridge);
        }
    }
}
