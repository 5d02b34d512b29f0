/*
 * Resets the expand controller first and only then reports state 2 to the given bridge, so the
 * bridge update follows the reset.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class StateResetTask implements Runnable {
    public final MraidBridgeHandler controller;
    public final MraidBridge adResponse;

    public StateResetTask(MraidBridgeHandler controller, MraidBridge adResponse) {
        this.controller = controller;
        this.adResponse = adResponse;
    }
    @Override
    public void run() {
        controller.expandController.reset();
        controller.updateMraidLayoutForState(adResponse, 2, true);
    }
}
