/*
 * Packages the inputs of one bid request so it can be sent to any host. The constructor stores
 * them unchanged in final fields. Each request call joins the given host with the "/bidding" path
 * and passes that URL, every stored field and the caller's callback to
 * DravivanBidHelper.requestBidOnce.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.host.MainHostUrlUtils;

import java.util.Map;

/**
 * Sends one bid request to a candidate host, for host failover.
 */
public final class BidRequestParams implements AdUrlHandler {
    public final Context context;
    public final String adUnitId;
    public final String extra;
    public final Map<String, Object> requestParams;
    public final boolean consentOn;
    public final TimeoutConfig timeoutConfig;

    public BidRequestParams(Context context, String adUnitId, String extra, Map<String, Object> requestParams,
                            boolean consentOn, TimeoutConfig timeoutConfig) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.extra = extra;
        this.requestParams = requestParams;
        this.consentOn = consentOn;
        this.timeoutConfig = timeoutConfig;
    }

    @Override
    public void request(String host, MainHostCallback callback) {
        // Only the host changes between calls, so one instance can be reused for several hosts
        // with the same parameters and timeouts.
        String url = MainHostUrlUtils.appendPath(host, "/bidding");
        DravivanBidHelper.requestBidOnce(context, url, adUnitId, extra, requestParams, consentOn, timeoutConfig, callback);
    }
}
