/*
 * Pairs a context with an ad response and tracks load progress; the ready and loading flags start
 * false and the retry count starts at 0.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

import com.vallania.sdk.base.network.AdResponse;

public final class MraidRequest {
    public final Context context;
    public final AdResponse adResponse;
    public boolean isReady;
    public boolean isLoading;
    public int retryCount;

    public MraidRequest(Context context, AdResponse adResponse) {
        this.isReady = false;
        this.isLoading = false;
        this.retryCount = 0;
        this.context = context;
        this.adResponse = adResponse;
    }
}
