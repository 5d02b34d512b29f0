/*
 * Builds one shared OkHttp client when the class first loads. The client follows neither plain nor
 * SSL redirects, and its connect, read and write timeouts are the otherApi values from the global
 * config, in milliseconds.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import okhttp3.OkHttpClient;

// 工厂客户端
public abstract class HttpClientFactory {
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.followSslRedirects(false);
        httpClientBuilder.followRedirects(false);
        // Read once at class load, so later changes to the settings do not affect this client.
        com.vallania.sdk.base.network.volley.TimeoutConfig timeouts = SettingsHolder.Holder.INSTANCE.response.getGlobalConfig().getTimeouts().otherApi;
        httpClientBuilder.connectTimeout(timeouts.connectTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(timeouts.readTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
        httpClientBuilder.writeTimeout(timeouts.writeTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
        httpClient = httpClientBuilder.build();
    }

}
