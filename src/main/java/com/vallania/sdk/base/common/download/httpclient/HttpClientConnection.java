package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.okhttp3.a0;
import com.vallania.sdk.okhttp3.b0;
import com.vallania.sdk.okhttp3.c0;
import com.vallania.sdk.okhttp3.f0;
import com.vallania.sdk.okhttp3.h0;
import com.vallania.sdk.okhttp3.internal.c;
import com.vallania.sdk.okhttp3.internal.connection.o;
import com.vallania.sdk.okhttp3.r;
import com.vallania.sdk.okhttp3.x;
import com.vallania.sdk.okhttp3.y;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds one client and its response; connect must run before any getter, since they all read
 * response.
 */
public final class HttpClientConnection implements HttpConnection {
    public y client;
    public f0 response;

    public final void connect(DownloadRequest request) throws IOException {
        TimeoutConfig timeoutConfig = AdFlowConfig.getInstance().getDownloadRequestTimeOut();
        x okHttp = new x();
        // Without a config the three fields are left untouched; config numbers are passed with
        // TimeUnit.MILLISECONDS.
        if (timeoutConfig != null) {
            TimeUnit unit = TimeUnit.MILLISECONDS;
            okHttp.u = c.a(timeoutConfig.connectTimeout, unit);
            okHttp.v = c.a(timeoutConfig.readTimeout, unit);
            okHttp.w = c.a(timeoutConfig.writeTimeout, unit);
        }
        client = new y(okHttp);

        // Requests everything from the stored offset on, so a partial file resumes;
        // downloadedBytes 1024 gives "bytes=1024-", and 0 gives "bytes=0-".
        String bytes = String.format(Locale.ENGLISH,
                "bytes=%s-", request.downloadedBytes);

        c0 okrequest = new b0()
                .a(request.currentUrl)
                .a("Range", bytes)
                .a();

        a0 call = new a0(client, okrequest);
        call.b = new o(client, call);
        response = call.a();
    }


    public final ConnectionInputStream getInputStream() throws IOException {
        // Every failure, including the empty-body one, is rewrapped, so callers only ever see
        // IOException.
        try {
            h0 body = response.g;
            if (body != null) {
                return new ConnectionInputStream(body.f().b(), response);
            } else {
                throw new IOException("getInputStream error, body is empty");
            }
        } catch (Exception e) {
            throw new IOException("getInputStream error, " + e);
        }
    }

    public final long getContentLength() {
        String contentLength = response.b("Content-Length");
        long length = -1;
        // A missing or non-numeric header yields -1, since Long.parseLong throws
        // NumberFormatException for both.
        try {
            length = Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
        }
        return length;
    }

    public final TreeMap getHeaders() {
        r okhttpHeaders = response.f;
        TreeMap<String, List<String>> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // names and values are stored alternately in one array
        int size = okhttpHeaders.a.length / 2;
        for (int i = 0; i < size; i++) {
            // Names are lower-cased and the map ignores case, so repeated headers such as two
            // Set-Cookie lines share one list in arrival order.
            String key = okhttpHeaders.a[i * 2].toLowerCase(Locale.US);
            List<String> values = headerMap.get(key);
            if (values == null) {
                values = new ArrayList<>(2);
                headerMap.put(key, values);
            }
            values.add(okhttpHeaders.a(i));
        }
        return headerMap;
    }

    @Override
    public final Object clone() {
        // The copy is unconnected: no client or response is carried over.
        return new HttpClientConnection();
    }

}
