package com.vallania.sdk.base.common.mraid;

import android.content.Context;

import com.vallania.sdk.base.network.AdResponse;

/**
 * The legacy MRAID ad view under the name WebViewApiProvider uses.
 */
public final class MraidAdWebView extends MraidAdView {
    public MraidAdWebView(Context context, AdResponse adResponse, boolean isInterstitial, boolean isEndCard) {
        super(context, adResponse, isInterstitial, isEndCard);
    }
}
