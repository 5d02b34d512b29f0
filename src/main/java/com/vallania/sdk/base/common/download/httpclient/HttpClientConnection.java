/*
 * Wraps an OkHttp call for one download attempt. connect builds a client with the configured
 * download timeouts, sends a GET with a Range header that starts at the request's downloadedBytes,
 * and keeps the response. getInputStream, getContentLength and getHeaders all read that response,
 * so each of them needs connect to have succeeded first.
 */
package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
import com.vallania.sdk.flow.config.AdFlowConfig;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.connection.Transmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class HttpClientConnection implements HttpConnection {
    public OkHttpClient client;
    public Response response;

    /**
     * Each call builds its own client, so the timeout settings are read again from AdFlowConfig on
     * every attempt and every redirect.
     */
    public final void connect(DownloadRequest request) throws IOException {
        TimeoutConfig timeoutConfig = AdFlowConfig.getInstance().getDownloadRequestTimeOut();
        OkHttpClient.Builder okHttp = new OkHttpClient.Builder();
        // Without a timeout config the OkHttp builder defaults stay in effect; checkDuration
        // rejects out-of-range values by throwing.
        if (timeoutConfig != null) {
            TimeUnit unit = TimeUnit.MILLISECONDS;
            okHttp.connectTimeout = Util.checkDuration(timeoutConfig.connectTimeout, unit);
            okHttp.readTimeout = Util.checkDuration(timeoutConfig.readTimeout, unit);
            okHttp.writeTimeout = Util.checkDuration(timeoutConfig.writeTimeout, unit);
        }
        client = new OkHttpClient(okHttp);

        // The range is open-ended: with 1,048,576 bytes already saved the header is
        // "bytes=1048576-", which asks the server for the rest of the file. At 0 it asks for the
        // whole file.
        String bytes = String.format(Locale.ENGLISH,
                "bytes=%s-", request.downloadedBytes);

        Request okrequest = new Request.Builder()
                .url(request.currentUrl)
                .header("Range", bytes)
                .build();

        // The call is built by hand and given its Transmitter before execute, which blocks until
        // the response headers arrive.
        RealCall call = new RealCall(client, okrequest);
        call.transmitter = new Transmitter(client, call);
        response = call.execute();
    }


    /**
     * Any failure, including a missing body, is rethrown as an IOException whose message carries
     * the cause's text, so callers handle only one exception type.
     */
    public final ConnectionInputStream getInputStream() throws IOException {
        try {
            ResponseBody body = response.body;
            if (body != null) {
                return new ConnectionInputStream(body.source().inputStream(), response);
            } else {
                throw new IOException("getInputStream error, body is empty");
            }
        } catch (Exception e) {
            throw new IOException("getInputStream error, " + e);
        }
    }

    /**
     * Returns -1 when the header is absent or not a number, because parseLong throws
     * NumberFormatException on null or malformed text.
     */
    public final long getContentLength() {
        String contentLength = response.header("Content-Length");
        long length = -1;
        try {
            length = Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
        }
        return length;
    }

    public final TreeMap getHeaders() {
        Headers okhttpHeaders = response.headers;
        // The map is case-insensitive and the keys are also lowercased, so "ETag" and "etag" land
        // in one list. value(i) reads the value of the i-th pair, keeping the order of the
        // response.
        TreeMap<String, List<String>> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // names and values are stored alternately in one array
        int size = okhttpHeaders.namesAndValues.length / 2;
        for (int i = 0; i < size; i++) {
            String key = okhttpHeaders.namesAndValues[i * 2].toLowerCase(Locale.US);
            List<String> values = headerMap.get(key);
            if (values == null) {
                values = new ArrayList<>(2);
                headerMap.put(key, values);
            }
            values.add(okhttpHeaders.value(i));
        }
        return headerMap;
    }

    @Override
    public final Object clone() {
        // Returns a fresh, unconnected instance that shares neither the client nor the response.
        return new HttpClientConnection();
    }

}
