package com.vallania.sdk.base.common.download.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.download.httpclient.HttpClient;
import com.vallania.sdk.base.common.download.httpclient.OkHttpDownloadClient;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.HashUtil;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * Some Helper Methods
 */
public abstract class DownloadUtils {

    /**
     * Checks if the response of the connection is a redirect. If yes, closes it, points the request to the
     * redirected location and opens a new connection, at most 10 times. Otherwise simply returns the passed on
     * connection.
     *
     * @param connection      an opened connection
     * @param downloadRequest receives the redirected url when the request has redirected to another location
     * @return the connection whose response is not a redirect
     * @throws IOException
     * @throws IllegalAccessException if the location is missing or too many redirects were followed
     */
    public static HttpClient followRedirects(HttpClient connection, final DownloadRequest downloadRequest)
            throws IOException, IllegalAccessException {
        // The cast requires an OkHttpDownloadClient; any other HttpClient throws
        // ClassCastException. The first response is read here so the loop only has to inspect
        // codes.
        Response response =
                ((OkHttpDownloadClient)connection).response;

        int responseCode = response.code();
        String redirectedUrl = response.header("Location");

        // Each pass checks the current code and follows at most one redirect. A further redirect
        // after ten followed redirects throws; a final non-redirect response is returned.
        for (int i = 0; i <= 10; i++) {
            switch (responseCode) {
                case 301:
                    // fall through
                case 302:
                    // fall through
                case 303:
                    // fall through
                case 300:
                    // fall through
                case 307:
                    // fall through
                case 308:

                    // if we reach here, means the request has redirected to other url.
                    if (redirectedUrl == null) {
                        throw new IllegalAccessException("Location is null");
                    }
                    if (i == 10) {
                        throw new IllegalAccessException("Max redirection done");
                    }

                    // close the connection
                    Response previousResponse = ((OkHttpDownloadClient)connection).response;
                    // The old response is closed before reconnecting so it does not stay open. A
                    // failure while closing is ignored because that response is being replaced
                    // anyway.
                    if (previousResponse != null) {
                        try {
                            previousResponse.close();
                        } catch (final Throwable ignored) {
                        }
                    }

                    // set the redirected url to download request
                    downloadRequest.url = new URL(new URL(downloadRequest.url), redirectedUrl).toString();

                    // make a new connection
                    OkHttpDownloadClient newConnection = new OkHttpDownloadClient();
                    connection = newConnection;
                    newConnection.connect(downloadRequest);
                    response =
                            newConnection.response;
                    responseCode = response.code();
                    redirectedUrl = response.header("Location");
                    continue;
            }
            return connection;
        }

        throw new IllegalAccessException("Max redirection done");
    }

    /** {@link #splitUrlPath} under the name the file cache uses. */
    public static HashMap<String, String> parseUrl(String url) {
        return splitUrlPath(url);
    }

    /** {@link #updateFileTime} under the name the caches use. */
    public static void touch(File file) {
        updateFileTime(file);
    }

    /** Makes an existing file readable. */
    public static void ensureReadable(File file) {
        if (file != null && file.exists() && !file.canRead()) {
            file.setReadable(true);
        }
    }

    public static HashMap splitUrlPath(String url) {
        HashMap map = new HashMap();

        Uri uri = Uri.parse(url);
        String host = HashUtil.hash(uri.getHost());

        String path = uri.getPath();
        String queryString = uri.getQuery();

        if (!TextUtils.isEmpty(path)) {
            String filePath = path.substring(0, path.lastIndexOf("/"));
            map.put("path", host.concat(filePath));

            String fileName = path.substring(path.lastIndexOf("/"));
            if (queryString != null) {
                fileName = fileName + "_" + HashUtil.hash(queryString);
            }

            map.put("name", fileName);
            map.put("full_path", path);
        }

        return map;
    }

    public static void updateFileTime(File file) {
        try {
            if (file != null && file.exists()) {
                file.setLastModified(System.currentTimeMillis());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [DownloadUtils]  updateFileTime Failed: ", e));
        }
    }

    //3days
    private static final long MAX_MAXAGE = 3 * 24 * 3600 * 1000L;
    //1hour
    private static final long MIN_MAXAGE = 3600 * 1000L;

    /**
     * Converts max-age from seconds to milliseconds, and the last max-age directive wins. Values
     * are not trimmed, so "max-age= 60" fails to parse and keeps the earlier value. Example:
     * "max-age=7200" returns 7,200,000; "max-age=60" returns 259,200,000.
     */
    public static long parseMaxAge(String cacheControl) {
        long maxAge = 0;
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DownloadUtils] parseMaxAge: cacheControl = " + cacheControl);
            if (!TextUtils.isEmpty(cacheControl)) {
                if (cacheControl.contains("max-age")) {
                    String[] cacheControlAllValue = cacheControl.split(",");
                    int length = cacheControlAllValue.length;
                    for (int i = 0; i < length; i++) {
                        String oneValue = cacheControlAllValue[i];

                        if (oneValue.contains("max-age")) {
                            String[] maxAges = oneValue.split("=");
                            maxAge = Long.parseLong(maxAges[1]) * 1000;
                        }
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [DownloadUtils] parseMaxAge: ", e));
        }

        // An absent, unparseable, too long or at-most-one-hour value becomes three days. Exactly
        // one hour is also replaced.
        if (maxAge <= MIN_MAXAGE || maxAge > MAX_MAXAGE) {
            maxAge = MAX_MAXAGE;
        }

        return maxAge;
    }
}
