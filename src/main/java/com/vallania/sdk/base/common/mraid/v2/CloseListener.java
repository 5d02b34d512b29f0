package com.vallania.sdk.base.common.mraid.v2;

/**
 * Told when an MRAID interstitial asks to close.
 */
public interface CloseListener {
    void onClose();
}
