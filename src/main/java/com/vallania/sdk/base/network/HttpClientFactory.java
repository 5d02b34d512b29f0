package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import okhttp3.OkHttpClient;

// 工厂客户端
public abstract class HttpClientFactory {
    /**
     * One client shared by all callers. Its timeouts are read once when this class loads, so later
     * setting changes do not reach it.
     */
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.followSslRedirects(false);
        httpClientBuilder.followRedirects(false);
        com.vallania.sdk.base.network.volley.u timeouts = SettingsHolder.Holder.INSTANCE.response.getGlobalConfig().getTimeouts().otherApi;
        httpClientBuilder.connectTimeout(timeouts.a_2, java.util.concurrent.TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeouts.b, java.util.concurrent.TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeouts.c, java.util.concurrent.TimeUnit.MILLISECONDS);
        httpClient = httpClientBuilder.build();
    }

}
