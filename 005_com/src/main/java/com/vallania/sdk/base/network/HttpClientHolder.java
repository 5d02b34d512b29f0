package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.setting.GlobalConfig;
import com.vallania.sdk.okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * @hide
 */
public abstract class HttpClientHolder {
    /**
     * Built once when the class loads, so global settings must be ready before first use.
     */
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder sslParams = new OkHttpClient.Builder();
        sslParams.s = false;
        sslParams.r = false;
        com.vallania.sdk.base.network.volley.v config = GlobalConfig.instance.getSettings().getNetworkConfig().timeouts;
        // Timeout values from the network config are taken as milliseconds.
        sslParams.u = com.vallania.sdk.okhttp3.internal.d.a(config.a_2, TimeUnit.MILLISECONDS);
        sslParams.v = com.vallania.sdk.okhttp3.internal.d.a(config.b, TimeUnit.MILLISECONDS);
        sslParams.w = com.vallania.sdk.okhttp3.internal.d.a(config.c, TimeUnit.MILLISECONDS);
        httpClient = new OkHttpClient(sslParams);
    }
}
