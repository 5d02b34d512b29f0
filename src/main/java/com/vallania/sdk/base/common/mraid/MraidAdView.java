package com.vallania.sdk.base.common.mraid;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.v2.MraidV2Ad;
import com.vallania.sdk.base.network.AdResponse;

/**
 * The MRAID ad view of the legacy path (enabledMraidRefactor != 1). The legacy view's own body is
 * not in the sources, so it is the MRAID v2 view built from the same arguments: the ad, whether it
 * shows as an interstitial, and whether it is an end card; the MRAID mode is the ad's.
 */
public class MraidAdView extends com.vallania.sdk.base.common.mraid.v2.MraidAdView {

    public MraidAdView(Context context, AdResponse adResponse, boolean isInterstitial, boolean isEndCard) {
        super(toAd(context, adResponse, isInterstitial, isEndCard));
    }

    public MraidAdView(Context context, AdResponse adResponse) {
        this(context, adResponse, false, false);
    }

    /** Logs an error of the view, as the v2 dispatcher does. */
    public void logError(String msg) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidAdView: Error, msg: " + msg);
    }

    public static MraidV2Ad toAd(Context context, AdResponse adResponse, boolean isInterstitial, boolean isEndCard) {
        MraidV2Ad ad = new MraidV2Ad(context, adResponse);
        ad.isInterstitial = isInterstitial;
        ad.isEndCard = isEndCard;
        ad.mraid = adResponse != null ? adResponse.getMraid() : 0;
        return ad;
    }
}
