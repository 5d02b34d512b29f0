/*
 * Holds per-ad MRAID settings. placementType is 2 for interstitials and 1 otherwise, and both
 * isInterstitial and MraidBridgeHandler read it. A maxSizeMode above 0 makes initBridge wait for
 * the click or finish flags before readying a bridge.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.graphics.drawable.Drawable;

import com.vallania.sdk.base.network.AdResponse;

public final class MraidAdConfig {
    public final int placementType;
    public final boolean closeable;
    public int maxSizeMode;
    public int retryCount;
    public Drawable backgroundDrawable;
    public boolean closeButtonVisible;
    public final AdResponse response;

    public final boolean isInterstitial() {
        return placementType == 2;
    }

    public MraidAdConfig(AdResponse adResponse,
                         boolean isInterstitial,
                         boolean canClose,
                         int maxSizeMode) {
        this.retryCount = 0;
        this.closeButtonVisible = false;
        this.maxSizeMode = 0;
        this.response = adResponse;
        this.closeable = canClose;
        this.placementType = isInterstitial ? 2 : 1;
        this.maxSizeMode = maxSizeMode;
    }
}
