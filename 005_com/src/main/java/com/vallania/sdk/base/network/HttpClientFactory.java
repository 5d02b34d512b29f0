package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.okhttp3.OkHttpClient;

// 工厂客户端
public abstract class HttpClientFactory {
    /**
     * One client shared by all callers. Its timeouts are read once when this class loads, so later
     * setting changes do not reach it.
     */
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.s = false;
        httpClientBuilder.r = false;
        com.vallania.sdk.base.network.volley.u timeouts = SettingsHolder.Holder.INSTANCE.getSettings().getRequestConfig().timeouts;
        httpClientBuilder.u = com.vallania.sdk.okhttp3.internal.d.a(timeouts.a_2);
        httpClientBuilder.v = com.vallania.sdk.okhttp3.internal.d.a(timeouts.b);
        httpClientBuilder.w = com.vallania.sdk.okhttp3.internal.d.a(timeouts.c);
        httpClient = new OkHttpClient(httpClientBuilder);
    }

}
