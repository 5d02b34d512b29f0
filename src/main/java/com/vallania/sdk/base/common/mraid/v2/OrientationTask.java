/*
 * Refreshes the orientation provider from the host activity and the bridge, then pushes the
 * current orientation and lock state into the page through the bridge's view.
 */
package com.vallania.sdk.base.common.mraid.v2;

/**
 *  mraid setCurrentAppOrientation
 */
public final class OrientationTask implements Runnable{
    public final MraidBridge bridge;
    public final MraidBridgeHandler controller;

    public OrientationTask(MraidBridgeHandler controller, MraidBridge bridge) {
        this.controller = controller;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        controller.orientationProvider.update(controller.host.getActivity(), bridge);
        String orientation = controller.orientationProvider.getOrientation();
        boolean locked = controller.orientationProvider.isLocked();
        MraidBridge bridge = this.bridge;
        // The provider is updated even while the bridge is loading; only the script is skipped. If
        // the provider returns portrait and locked, the script is
        // mraid.setCurrentAppOrientation({orientation:'portrait',locked:true});
        if (bridge.isLoading()) {
            return;
        }
        final String script = "mraid.setCurrentAppOrientation({orientation:'" + orientation + "',locked:" + locked + "});";
        bridge.webView.evaluateScript(script);
    }
}
