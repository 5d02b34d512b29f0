package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

public final class BackPressView extends OrientationListener {
    public final ActivityProvider controller;

    public BackPressView(ActivityProvider host, Context context) {
        super(context);
        this.controller = host;
    }

    /**
     * On an orientation change, a primary bridge in state 4 is closed through the handler's normal
     * close path.
     */
    @Override
    public final void onOrientationChanged() {
        MraidBridgeHandler bridgeHandler = this.controller.bridgeHandler;
        if (bridgeHandler.primaryBridge != null && bridgeHandler.primaryBridge.getState() == 4) {
            bridgeHandler.close(bridgeHandler.primaryBridge);
        }
    }
}
