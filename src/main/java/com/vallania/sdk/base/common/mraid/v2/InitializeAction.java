package com.vallania.sdk.base.common.mraid.v2;

/**
 * The page's mraid initialize: sends the startup sequence to the bridge that asked.
 */
public final class InitializeAction implements Runnable {
    public final MraidBridgeHandler controller;
    public final MraidBridge bridge;

    public InitializeAction(MraidBridgeHandler controller, MraidBridge bridge) {
        this.controller = controller;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        controller.onBridgeReady(bridge);
    }
}
