package com.vallania.sdk.ads.rewardads;

import android.content.Context;

import com.vallania.sdk.base.common.AdController;

/**
 * One rewarded video handler per ad unit, as DravivanSDKManager keeps them: the
 * {@link RewardedAdController} with its controller under the name the facades use.
 */
public final class RewardVideoAdHandler extends RewardedAdController {
    public final AdController controller;

    public RewardVideoAdHandler(Context context, String unitId) {
        super(context, unitId);
        this.controller = adLoader;
    }
}
