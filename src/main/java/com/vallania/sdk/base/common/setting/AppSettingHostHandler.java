/*
 * Host handler for app-setting requests under failover. It stores the request parameters once. For
 * each host the failover logic resolves, it appends "/appsetting" and asks the manager to request
 * that URL, passing the failover callback through so the result reaches that attempt.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.base.network.RetryStrategy;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.host.MainHostUrlUtils;

/**
 * AppSetting main-host callback: builds the appsetting URL from the resolved host and requests it.
 */
public final class AppSettingHostHandler implements AdUrlHandler {

    public final Context context;
    public final String key;
    public final String adUnitId;
    public final boolean consent;
    public final TimeoutConfig network;
    public final AppSettingManager manager;

    public AppSettingHostHandler(AppSettingManager manager, Context context, String key,
                          String adUnitId, boolean consent, TimeoutConfig network,
                          RetryStrategy fallback) {
        this.manager = manager;
        this.context = context;
        this.key = key;
        this.adUnitId = adUnitId;
        this.consent = consent;
        this.network = network;
    }

    @Override
    public void request(String resolvedHost, MainHostCallback callback) {
        // Called once per host attempt, so the URL is rebuilt for each resolved host rather than
        // cached.
        String url = MainHostUrlUtils.appendPath(resolvedHost, "/appsetting");
        // The given callback goes straight to the manager, which reports success or failure for
        // this host back to the failover logic.
        manager.requestAppSetting(context, url, key, adUnitId, consent, network, callback);
    }
}
