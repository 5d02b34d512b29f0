package com.vallania.sdk.callbacks;

/** RewardAdCallback under the name RewardedVideoAd uses. */
public interface RewardedAdCallbacks extends RewardAdCallback {
}
