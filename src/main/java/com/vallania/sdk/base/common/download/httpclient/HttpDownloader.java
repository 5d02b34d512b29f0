/*
 * Performs one ranged HTTP GET for a DownloadRequest with OkHttp and exposes the result. execute
 * must run first: it lazily creates the shared HttpClientManager, derives a client with the
 * file-download timeouts, asks for bytes from rangeStart onward and stores the Response in a
 * field. All the getters read that field, so calling them before execute meets a null response.
 */
package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.HttpClientManager;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HttpDownloader implements Downloader {

    public Response response;

    @Override
    public final void execute(DownloadRequest step) throws IOException {

        // configure the http client with the SDK settings
        if (HttpClientManager.instance == null) {
            // Double-checked creation, so concurrent first calls build one HttpClientManager.
            synchronized (HttpClientManager.class) {
                if (HttpClientManager.instance == null) {
                    HttpClientManager.instance = new HttpClientManager();
                }
            }
        }
        OkHttpClient httpClient = HttpClientManager.instance.client;
        // newBuilder keeps the shared client's connection pool and dispatcher while letting this
        // call override timeouts and protocols.
        OkHttpClient.Builder builder = httpClient.newBuilder();
        AppSettingManager appSetting = SdkSettings.INSTANCE;
        TimeoutConfig downloadCfg = appSetting.response.getGlobalConfig().getTimeouts().fileDownload;
        builder.connectTimeout(
                downloadCfg.connectTimeout, TimeUnit.MILLISECONDS
        );
        builder.readTimeout(
                downloadCfg.readTimeout, TimeUnit.MILLISECONDS
        );
        builder.writeTimeout(
                downloadCfg.writeTimeout, TimeUnit.MILLISECONDS
        );
        // Any httpProtocol value other than 1 limits the client to HTTP/1.1, while 1 keeps the
        // shared client's protocol list.
        if (appSetting.response.httpProtocol != 1) {
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        httpClient = builder.build();

        // A rangeStart of 1024 yields "bytes=1024-" to resume after 1024 bytes, and 0 requests the
        // whole file.
        String range =
                String.format(Locale.ENGLISH, "%s%s%s", "bytes=", step.rangeStart, "-");

        Request request = new Request.Builder()
                .url(step.url)
                .header("Range", range)
                .build();

        // Synchronous call that blocks the calling thread and throws IOException on network
        // failure; HTTP error codes still return a Response.
        response = httpClient.newCall(request).execute();
    }

    @Override
    public final int getResponseCode() {
        return response.code();
    }

    @Override
    public final DownloadResponse getInputStream() throws IOException {
        try {
            ResponseBody body = response.body();
            if (body == null) {
                // This IOException is caught just below and rethrown wrapped in another
                // IOException.
                throw new IOException("getInputStream error, body is empty");
            }
            return new DownloadResponse(body.byteStream(), response);
        } catch (Exception e) {
            throw new IOException(LogFormatter.format("getInputStream error, ", e));
        }
    }

    @Override
    public final long getContentLength() {
        long contentLength;
        try {
            // A missing header makes parseLong(null) throw, so an unknown length is reported as
            // -1.
            contentLength = Long.parseLong(response.header("Content-Length"));
        } catch (Exception e) {
            contentLength = -1;
        }
        return contentLength;
    }

    @Override
    public final String getETag() {
        return response.header("ETag");
    }

    @Override
    public final TreeMap getHeaders() {
        Headers headers = response.headers();
        // Names are lowercased and compared case-insensitively, so repeated headers such as two
        // Set-Cookie lines collect into one list.
        TreeMap<String, List<String>> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int count = headers.size(), i = 0; i < count; i++) {
            String name = headers.name(i).toLowerCase(Locale.US);
            List<String> list = treeMap.get(name);
            if (list == null) {
                list = new ArrayList<>(2);
                treeMap.put(name, list);
            }
            list.add(headers.value(i));
        }
        return treeMap;
    }

    @Override
    public final Object clone() {
        // The clone is a fresh downloader with no response, ready for its own execute.
        return new HttpDownloader();
    }
}
