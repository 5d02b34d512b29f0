/*
 * Base for native ad load, click and display callbacks; each method is an empty default, so a
 * subclass overrides only the events it needs.
 */
package com.vallania.sdk.ads.nativead;

import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * 外部监听器
 *
 */
public abstract class NativeAdListener {

    public void onAdLoaded(DravivanIds adInfo, NativeAd ad) {}

    public void onAdFailedToLoad(DravivanIds adInfo, ComponentError error) {}

    public void onAdClicked(DravivanIds adInfo) {}

    public void onAdDisplayed(DravivanIds adInfo) {}

    public void onAdDisplayFailed(DravivanIds adInfo, ComponentError error) {}
}
