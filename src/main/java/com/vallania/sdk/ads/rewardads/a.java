package com.vallania.sdk.ads.rewardads;

import android.content.Context;

import com.vallania.sdk.base.common.AdController;

/**
 * The rewarded handler under its obfuscated name, as the 2.0.4.2 RewardAd facade calls it: a
 * {@link RewardedAdController} whose controller is field a.
 */
public class a extends RewardedAdController {
    public final AdController a;

    public a(Context context, String unitId) {
        super(context, unitId);
        this.a = adLoader;
    }
}
