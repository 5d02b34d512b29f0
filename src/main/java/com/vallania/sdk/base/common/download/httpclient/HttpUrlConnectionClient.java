/*
 * Implements DownloadHttpClient with OkHttp: start builds a client whose timeouts come from the
 * network settings. It then sends a GET with a Range header that resumes from the request's
 * downloadedBytes, runs it synchronously and keeps the Response in call. The remaining methods
 * read status, body stream, length, ETag and headers from that stored response, so start must
 * complete on the same instance first. clone yields a fresh instance with no client or response.
 */
package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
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

public final class HttpUrlConnectionClient implements DownloadHttpClient {

    public OkHttpClient client;

    public Response call;

    @Override
    public void start(final DownloadRequest downloadRequest) {
        TimeoutConfig requestConfig = SettingsHolder.instance.settingsProvider.getSettings().networkSettings.timeoutConfig;

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Util.checkDuration converts each configured millisecond value into the int milliseconds
        // the builder field holds and throws for negative or too-large values.
        builder.connectTimeout = Util.checkDuration(requestConfig.connectTimeout, unit);
        builder.readTimeout = Util.checkDuration(requestConfig.readTimeout, unit);
        builder.writeTimeout = Util.checkDuration(requestConfig.writeTimeout, unit);

        client = new OkHttpClient(builder);

        Locale locale = Locale.ENGLISH;
        // Resume from the length that is already downloaded
        StringBuilder sb = new StringBuilder();
        sb.append("bytes=");
        // With 1024 bytes already stored the header is "bytes=1024-", asking for everything from
        // byte 1024 on; with 0 it asks for the whole file.
        sb.append(downloadRequest.downloadedBytes);
        sb.append("-");
        final String range = sb.toString();

        final Request okhttpRequest = new Request.Builder()
                .url(downloadRequest.currentUrl)
                .header("Range", range)
                .build();
        RealCall realCall = new RealCall(client, okhttpRequest);
        // The transmitter is attached before execute, which runs the request on the calling thread
        // and blocks until response headers arrive.
        realCall.transmitter = new Transmitter(client, realCall);
        call = realCall.execute();
    }

    @Override
    public int getResponseCode() {
        return call.code;
    }

    @Override
    public ResponseInputStream getInputStream() throws IOException {
        try {
            ResponseBody responseBody = call.body;
            if (responseBody == null) {
                throw new IOException("getInputStream error, body is empty");
            }
            // The stream is wrapped together with the response so the wrapper holds both the body
            // stream and the response; any failure, including a missing body, is rethrown as an
            // IOException.
            return new ResponseInputStream(responseBody.source().inputStream(), call);
        } catch (Exception e) {
            throw new IOException(MessageFormatter.concat("getInputStream error, ", e));
        }
    }

    @Override
    public long getContentLength() {
        long res;
        try {
            // A missing header makes parseLong(null) throw NumberFormatException, and any
            // unparsable value is reported the same way, as -1.
            res = Long.parseLong(call.header("Content-Length"));
        } catch (Exception ignore) {
            res = -1;
        }
        return res;
    }

    @Override
    public String getETag() {
        return call.header("ETag");
    }

    @Override
    public TreeMap getHeaders() {
        Headers header = call.headers;
        // namesAndValues stores name and value alternately, so six entries hold three headers and
        // header i has its name at index 2*i.
        int length1 = header.namesAndValues.length / 2;
        TreeMap map = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        for (int i = 0; i < length1; i++) {
            // Names are lower-cased and the map also ignores case, so "Set-Cookie: a" and
            // "set-cookie: b" end up under one key as the list [a, b].
            String nameLowerCase = header.namesAndValues[i * 2].toLowerCase(Locale.US);
            List nameValueList;
            if ((nameValueList = (List) map.get(nameLowerCase)) == null) {
                nameValueList = new ArrayList(2);
                map.put(nameLowerCase, nameValueList);
            }
            String value = header.value(i);
            nameValueList.add(value);
        }
        return map;
    }

    @Override
    public Object clone() {
        return new HttpUrlConnectionClient();
    }

}
