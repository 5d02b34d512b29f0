package com.dravivan.sdk.ad.video;

import com.dravivan.sdk.ad.AdListener;
import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Every callback has an empty default, so subclasses override only the events they use.
 * RewardedVideoAd fires most events on both the String and the DravivanIds overload, String first.
 * Overriding both handles the same event twice.
 */
public abstract class RewardedVideoListener implements AdListener {
    @Deprecated
    public void onRewardedVideoAdLoadSuccess(final String placementId) {
    }

    @Deprecated
    public void onRewardedVideoAdLoadFailed(final String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
    }

    @Deprecated
    public void onRewardedVideoAdShowed(final String placementId) {
    }

    @Deprecated
    public void onRewardedVideoAdShowFailed(final String placementId, com.dravivan.sdk.ad.utils.error.Error error) {
    }

    @Deprecated
    public void onRewardedVideoAdStarted(final String placementId){

    }

    @Deprecated
    public void onRewardedVideoAdCompleted(final String placementId) {
    }

    @Deprecated
    public void onRewardedVideoAdRewarded(final String placementId) {
    }

    @Deprecated
    public void onRewardedVideoAdClicked(final String placementId) {
    }

    @Deprecated
    public void onRewardedVideoAdClosed(final String placementId) {
    }

    @Deprecated
    public void onRewardedAdSkip(final String placementId) {

    }

    /**
     * Runs after the String overload for the same event. If that overload throws, this one is
     * skipped.
     */
    public void onRewardedVideoAdLoadSuccess(DravivanIds dravivanIds){};

    public void onRewardedVideoAdLoadFailed(DravivanIds dravivanIds, ComponentError error){};

    public void onRewardedVideoAdShowed(DravivanIds dravivanIds){};

    public void onRewardedVideoAdShowFailed(DravivanIds dravivanIds, ComponentError error){};

    /**
     * Fired on every show right after onRewardedVideoAdShowed(DravivanIds), not from a separate
     * start event.
     */
    public void onRewardedVideoAdStarted(DravivanIds dravivanIds){};

    public void onRewardedVideoAdCompleted(DravivanIds dravivanIds){};

    /**
     * rewardInfo comes straight from the SDK callback without a null check.
     */
    public void onRewardedVideoAdRewarded(DravivanIds dravivanIds, DravivanRewardInfo rewardInfo){};

    public void onRewardedVideoAdClicked(DravivanIds dravivanIds){};

    public void onRewardedVideoAdClosed(DravivanIds dravivanIds){};

    public void onRewardedAdSkip(DravivanIds dravivanIds){};

    /**
     * Has no String counterpart and is the only end-card callback.
     */
    public void onRewardedEndCardShow(DravivanIds dravivanIds){};
}
