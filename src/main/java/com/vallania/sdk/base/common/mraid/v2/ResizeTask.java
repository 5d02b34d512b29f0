/*
 * Asks the layout manager to resize, using the host's context, the controller's transitioning flag
 * and the bridge's current state.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

public final class ResizeTask implements Runnable {
    public final MraidBridge bridge;
    public final MraidBridgeHandler controller;

    public ResizeTask(MraidBridgeHandler controller, MraidBridge bridge) {
        this.controller = controller;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // host must be a View, or this cast throws.
        controller.expandController.resize(((View) controller.host).getContext(), controller.state.transitioning,
                bridge.getState());
    }
}
