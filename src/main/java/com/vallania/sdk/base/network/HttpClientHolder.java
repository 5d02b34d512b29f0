/*
 * Builds one shared OkHttp client when the class loads, with redirects disabled and timeouts taken
 * from the file-download timeout settings.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.setting.SettingsHolder;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * @hide
 */
public abstract class HttpClientHolder {
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder sslParams = new OkHttpClient.Builder();
        sslParams.followSslRedirects(false);
        // With both redirect options off, 3xx responses reach the caller unfollowed.
        sslParams.followRedirects(false);
        // Read once at class load, so later settings changes don't reach this client.
        com.vallania.sdk.base.network.volley.TimeoutConfig config = SettingsHolder.INSTANCE.response.getGlobalConfig().getTimeouts().fileDownload;
        sslParams.connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS);
        sslParams.readTimeout(config.readTimeout, TimeUnit.MILLISECONDS);
        sslParams.writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS);
        httpClient = sslParams.build();
    }
}
