/*
 * Builds the ad-unit settings request for one host during failover. It appends "/unitSetting" to
 * the host and calls AdUnitSettingManager.fetchAdUnitSetting with the stored context, app key, ad
 * type code, encryption flag and timeouts. The result is reported to the given MainHostCallback.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.host.MainHostUrlUtils;

public final class AdUnitSettingHostCallback implements AdUrlHandler {
    public final Context context;
    public final String key;
    public final int adType;
    public final boolean encrypted;
    public final TimeoutConfig requestConfig;
    public final AdUnitSettingManager settingManager;

    public AdUnitSettingHostCallback(AdUnitSettingManager settingManager, Context context, String appKey, int adType, boolean encrypted, TimeoutConfig requestConfig) {
        this.settingManager = settingManager;
        this.context = context;
        this.key = appKey;
        this.adType = adType;
        this.encrypted = encrypted;
        this.requestConfig = requestConfig;
    }

    @Override
    public void request(String host, MainHostCallback callback) {
        // The path is joined to whichever host the failover logic supplies, so each attempt
        // reaches the same endpoint on a different host.
        String url = MainHostUrlUtils.appendPath(host, "/unitSetting");
        AdUnitSettingManager.fetchAdUnitSetting(this.context, url, this.key, this.adType, this.encrypted, this.requestConfig, callback);
    }
}
