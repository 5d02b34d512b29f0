package com.vallania.sdk.base.common.mraid.v2;

/**
 * Accepted by MraidAdView's setter for compatibility; the MRAID v2 view does not call it.
 */
public interface InternalBrowserListener {
}
