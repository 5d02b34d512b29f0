/*
 * A CloseableView for the ad view whose close request goes to the bridge handler's close only when
 * a default bridge exists and reports state 4. A null bridge or any other state leaves the request
 * ignored.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

public final class ExpandableWebView extends CloseableView {
    public final MraidAdView host;

    @Override
    public final void onCloseRequested() {
        MraidBridge defaultBridge = host.stateController.defaultBridge;
        if (defaultBridge != null) {
            if (defaultBridge.getState() == 4) {
                host.stateController.close(defaultBridge);
                return;
            }

        }

    }

    public ExpandableWebView(MraidAdView host, Context context) {
        super(context);
        this.host = host;
    }
}
