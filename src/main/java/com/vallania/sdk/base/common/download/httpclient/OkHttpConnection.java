/*
 * Performs one ranged HTTP GET with OkHttp for a DownloadRequest. connect builds a per-call client
 * from a shared base client and the network settings, sends the request synchronously and keeps
 * the Response. getInputStream and getContentLength read that Response, so connect must run first
 * on each instance.
 */
package com.vallania.sdk.base.common.download.httpclient;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.HttpClientHolder;
import com.vallania.sdk.base.network.volley.NetworkConfig;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

public final class OkHttpConnection implements DownloadConnection {
    public Response response;

    @Override
    public final void connect(DownloadRequest request) throws IOException {
        // Creates the shared holder lazily; the second check inside the lock stops two threads
        // from each creating one.
        if (HttpClientHolder.instance == null) {
            synchronized (HttpClientHolder.class) {
                if (HttpClientHolder.instance == null) {
                    HttpClientHolder.instance = new HttpClientHolder();
                }
            }
        }
        HttpClientHolder holder = HttpClientHolder.instance;
        OkHttpClient baseClient = holder.client;
        // Starts from the base client's settings, so the changes below affect only the new client.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder(baseClient);
        AdSettings active = SettingsHolder.settings;
        NetworkConfig network = active.config.get().getNetwork().network;
        // timeouts are given in milliseconds
        clientBuilder.connectTimeout = Util.checkDuration(network.connectTimeout);
        clientBuilder.readTimeout = Util.checkDuration(network.readTimeout);
        clientBuilder.writeTimeout = Util.checkDuration(network.writeTimeout);

        // Any config type other than 1 limits the client to HTTP/1.1.
        if (active.config.type != 1) {
            clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        OkHttpClient newClient = new OkHttpClient(clientBuilder);

        // Asks for the bytes from rangeStart to the end, which lets a partial download resume:
        // rangeStart 4096 gives "bytes=4096-", and 0 asks for the whole body.
        String rangeValue = String.format(Locale.ENGLISH, "bytes=%s-", request.rangeStart);
        Request currentRequest = new Request.Builder().url(request.currentUrl)
                                                    .header("Range", rangeValue)
                                                    .build();
        // Blocks the calling thread until the response headers arrive or a timeout throws.
        response = RealCall.newRealCall(newClient, currentRequest).execute();
    }

    @Override
    public final ResponseStream getInputStream() throws IOException {
        // Any failure, a missing body included, is rethrown as an IOException carrying the cause
        // text.
        try {
            InputStream inputStream;
            if (response.body != null) {
                inputStream = response.body.source().inputStream();
            } else {
                throw new IOException("getInputStream error, body is empty");
            }
            return new ResponseStream(inputStream, response);
        } catch (Exception e) {
            throw new IOException(ErrorFormatter.format("getInputStream error, ", e));
        }
    }

    @Override
    public final long getContentLength() {
        long contentLength;
        try {
            // A missing or non-numeric header gives -1, which callers must treat as an unknown
            // length.
            contentLength = Long.parseLong(response.header("Content-Length"));
        } catch (Exception e) {
            contentLength = -1;
        }
        return contentLength;
    }

    @Override
    public final Object clone() {
        return new OkHttpConnection();
    }
}
