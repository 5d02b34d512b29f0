package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

import com.vallania.sdk.base.network.AdResponse;

/**
 * What an MraidAdView is built from: the ad, and how it is shown (interstitial or end card) and
 * which MRAID mode its markup uses.
 */
public final class MraidV2Ad {
    public final Context context;
    public final AdResponse adResponse;
    public boolean isInterstitial;
    public boolean isEndCard;
    /** The ad's MRAID mode (AdResponse.getMraid()); 0 is plain HTML. */
    public int mraid;

    public MraidV2Ad(Context context, AdResponse adResponse) {
        this.context = context;
        this.adResponse = adResponse;
    }
}
