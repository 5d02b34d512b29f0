/*
 * Runnable that resets the host controller and then reports the default layout state for the given
 * bridge request. The order means the report always follows the reset.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class StateUpdateTask implements Runnable {
    public final MraidBridgeHandler controller;
    public final BridgeRequest action;

    public StateUpdateTask(MraidBridgeHandler controller, BridgeRequest action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void run() {
        controller.expandController.reset();
        // 2: default state
        controller.updateLayoutForState(action, 2, true);
    }
}
