package com.vallania.sdk.base.network.volley.toolbox;

import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.NetworkResponse;

import java.util.Map;

/**
 * Reads the cache entry and the charset from response headers.
 */
public class HttpHeaderParser {

    /**
     * The entry of a response: its body, ETag and Date; the SDK keeps no HTTP cache, so it is
     * expired at once.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = response.headers.get("ETag");
        String date = response.headers.get("Date");
        if (date != null) {
            try {
                entry.serverDate = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US).parse(date).getTime();
            } catch (Exception ignored) {
            }
        }
        entry.responseHeaders = response.headers;
        return entry;
    }

    /**
     * The charset of Content-Type, or ISO-8859-1 as HTTP says.
     */
    public static String parseCharset(Map<String, String> headers) {
        return parseCharset(headers, "ISO-8859-1");
    }

    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType == null && headers != null) {
            contentType = headers.get("content-type");
        }
        if (contentType != null) {
            String[] params = contentType.split(";", 0);
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=", 0);
                if (pair.length == 2 && pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }
        return defaultCharset;
    }
}
