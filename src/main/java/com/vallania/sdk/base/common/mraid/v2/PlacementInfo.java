/*
 * Holds per-placement settings read by the bridge handler. The placement type is fixed at
 * construction, 2 for interstitial and 1 otherwise, and isInterstitial tests for 2.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.graphics.drawable.Drawable;

import com.vallania.sdk.base.network.AdResponse;

public final class PlacementInfo {

    public final AdResponse adResponse;

    public final boolean supportsLayout;

    public final int placementType;

    /**
     * When above zero, onBridgeReady requires each page's own readiness flag, and ReadyTask also
     * requires an expanded bridge in state 2.
     */
    public int expandCount = 0;

    public int state = 0;

    public Drawable closeIcon;

    public boolean closeRequested = false;

    public PlacementInfo(AdResponse adResponse,
                  final boolean isInterstitial,
                  final boolean supportsLayout, final int expandCount) {
        this.adResponse = adResponse;
        this.supportsLayout = supportsLayout;
        // 2 = interstitial, 1 = inline
        this.placementType = isInterstitial ? 2 : 1;
        this.expandCount = expandCount;
    }

    public final boolean isInterstitial() {
        return placementType == 2;
    }
}
