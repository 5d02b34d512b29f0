package com.dravivan.sdk.ad.interstitial;

import com.dravivan.sdk.ad.AdListener;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * All callbacks have empty defaults, so subclasses override only the ones they need.
 * InterstitialAd fires each event on both the String and the DravivanIds overload, so overriding
 * both handles the same event twice.
 */
public abstract class InterstitialAdListener implements AdListener {
    @Deprecated
    public void onAdLoadSuccess(String placementId) { }

    @Deprecated
    public void onAdLoadFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) { }

    @Deprecated
    public void onAdDisplayed(String placementId) { }

    @Deprecated
    public void onAdDisplayFailed(String placementId, com.dravivan.sdk.ad.utils.error.Error error) { }

    @Deprecated
    public void onAdClicked(String placementId) { }

    @Deprecated
    public void onAdClosed(String placementId) { }

    @Deprecated
    public void onAdStart(String placementId) { }

    @Deprecated
    public void onAdSkip(String placementId) { }


    @Deprecated
    public void onEndCardShow(String placementId) { }


    /**
     * The DravivanIds overloads run after their String counterparts for the same event, and are
     * skipped if those throw.
     */
    public void onAdLoadSuccess(DravivanIds dravivanIds) { }

    public void onAdLoadFailed(DravivanIds dravivanIds, ComponentError error) { }

    public void onAdDisplayed(DravivanIds dravivanIds) { }

    public void onAdDisplayFailed(DravivanIds dravivanIds, ComponentError error) { }

    public void onAdClicked(DravivanIds dravivanIds) { }

    public void onAdClosed(DravivanIds dravivanIds) { }

    public void onAdStart(DravivanIds dravivanIds) { }

    public void onAdSkip(DravivanIds dravivanIds) { }


    public void onEndCardShow(DravivanIds dravivanIds) { }

}
