/*
 * Per-ad MRAID settings: the ad response, reward flag and placement type, fixed at construction as
 * 2 for interstitial and 1 otherwise. Close-button settings and an expand counter remain mutable.
 * isInterstitial tests for type 2, and isCloseDisabled holds once expandCount is above zero.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.graphics.drawable.Drawable;

import com.vallania.sdk.base.network.AdResponse;

public final class MraidConfig {
    public final AdResponse adResponse;
    public final boolean rewarded;
    public final int placementType;

    public int expandCount = 0;
    public Drawable closeButtonImage;
    public boolean closeVisible = false;
    /**
     * A non-zero value makes onBridgeReady hold bridges back and makes StateUpdateTask
     * additionally require the session bridge to be in state 2.
     */
    public int closeDelay = 0;

    public final boolean isInterstitial() {
        return placementType == 2;
    }

    public MraidConfig(AdResponse adResponse, boolean isInterstitial, boolean rewarded, int closeDelay) {
        this.adResponse = adResponse;
        this.rewarded = rewarded;
        this.placementType = isInterstitial ? 2 : 1;
        this.closeDelay = closeDelay;
    }

    /** A close button delay keeps the expand dialog's close control from closing it by click. */
    public final boolean isCloseDisabled() {
        return expandCount > 0;
    }
}
