/*
 * When an orientation change is reported, closes the bridge handler's default bridge if it exists
 * and its raw state is 4; otherwise nothing happens.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

public final class BackPressView extends OrientationListener {
    public final MraidAdView controller;

    public BackPressView(MraidAdView host, Context context) {
        super(context);
        this.controller = host;
    }

    @Override
    public final void onOrientationChanged() {
        MraidBridgeHandler bridgeHandler = this.controller.stateController;
        if (bridgeHandler.defaultBridge != null && bridgeHandler.defaultBridge.getState() == 4) {
            bridgeHandler.close(bridgeHandler.defaultBridge);
        }
    }
}
