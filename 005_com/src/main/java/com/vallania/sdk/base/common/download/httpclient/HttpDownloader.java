package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.setting.AppSetting;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.HttpClientManager;
import com.vallania.sdk.base.network.volley.v;
import com.vallania.sdk.okhttp3.a0;
import com.vallania.sdk.okhttp3.b0;
import com.vallania.sdk.okhttp3.c0;
import com.vallania.sdk.okhttp3.d0;
import com.vallania.sdk.okhttp3.g0;
import com.vallania.sdk.okhttp3.i0;
import com.vallania.sdk.okhttp3.internal.connection.o;
import com.vallania.sdk.okhttp3.internal.d;
import com.vallania.sdk.okhttp3.s;
import com.vallania.sdk.okhttp3.y;
import com.vallania.sdk.okhttp3.z;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Downloader that issues one ranged GET per execute call and keeps the result in response, which
 * every getter below reads.
 */
public final class HttpDownloader implements Downloader {

    public g0 response;

    @Override
    public final void execute(DownloadRequest step) {

        // configure the http client with the SDK settings
        if (HttpClientManager.instance == null) {
            // Double-checked creation so that concurrent first calls share a single
            // HttpClientManager.
            synchronized (HttpClientManager.class) {
                if (HttpClientManager.instance == null) {
                    HttpClientManager.instance = new HttpClientManager();
                }
            }
        }
        z httpClient = HttpClientManager.instance.client;
        y builder = new y(httpClient);
        AppSetting appSetting = SdkSettings.appSetting;
        v downloadCfg = appSetting.settingResponse.getConfig().networkConfig.downloadTimeouts;
        // The three download timeouts from the network config are all read as milliseconds.
        builder.u = d.a(
                downloadCfg.a_2, TimeUnit.MILLISECONDS
        );
        builder.v = d.a(
                downloadCfg.b, TimeUnit.MILLISECONDS
        );
        builder.w = d.a(
                downloadCfg.c, TimeUnit.MILLISECONDS
        );
        // Any value other than 1 narrows the client to a single protocol. Only 1 leaves the
        // protocol list unchanged.
        if (appSetting.settingResponse.enableHttp2 != 1) {
            builder.a(Collections.singletonList(a0.c));
        }
        httpClient = new z(builder);

        // Open-ended range starting at rangeStart. For example, 1024 gives "bytes=1024-" and 0
        // asks for the whole body.
        String range =
                String.format(Locale.ENGLISH, "%s%s%s", "bytes=", step.rangeStart, "-");

        d0 request = new c0()
                .a(step.url)
                .a("Range", range)
                .a();

        b0 call = new b0(httpClient, request);
        call.b = new o(httpClient, call);

        // Blocking call. response is assigned only when it returns, so the getters need a
        // successful execute first.
        response = call.a();
    }

    @Override
    public final int getResponseCode() {
        return response.c;
    }

    @Override
    public final DownloadResponse getInputStream() throws IOException {
        try {
            i0 body = response.g;
            if (body == null) {
                throw new IOException("getInputStream error, body is empty");
            }
            return new DownloadResponse(body.f().c(), response);
        } catch (Exception e) {
            // Any failure, including the empty-body case above, reaches the caller as an
            // IOException.
            throw new IOException(LogFormatter.format("getInputStream error, ", e));
        }
    }

    @Override
    public final long getContentLength() {
        // -1 whenever the header cannot be parsed as a long.
        long contentLength;
        try {
            contentLength = Long.parseLong(response.b("Content-Length"));
        } catch (Exception e) {
            contentLength = -1;
        }
        return contentLength;
    }

    @Override
    public final String getETag() {
        return response.b("ETag");
    }

    @Override
    public final TreeMap getHeaders() {
        s headers = response.f;
        TreeMap<String, List<String>> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Names and values are stored alternately, so 6 entries give 3 headers. Names are
        // lowercased into a case-insensitive map, so repeated headers share one list in arrival
        // order.
        for (int count = headers.a.length / 2, i = 0; i < count; i++) {
            String name = headers.a[i * 2].toLowerCase(Locale.US);
            List<String> list = treeMap.get(name);
            if (list == null) {
                list = new ArrayList<>(2);
                treeMap.put(name, list);
            }
            list.add(headers.a(i));
        }
        return treeMap;
    }

    @Override
    public final Object clone() {
        // Returns a fresh downloader with no response, not a copy.
        return new HttpDownloader();
    }
}
