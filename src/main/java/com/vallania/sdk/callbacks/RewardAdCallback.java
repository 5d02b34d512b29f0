package com.vallania.sdk.callbacks;

import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.DravivanIds;

/** The rewarded ad's events: the video events plus the start and the reward. */
public interface RewardAdCallback extends AdShowErrorCallback {

    void onAdStart(DravivanIds ids);

    void onAdReward(DravivanIds ids, DravivanRewardInfo rewardInfo);
}
