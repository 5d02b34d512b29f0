/*
 * Supports downloads in three ways: it follows HTTP redirects on OkHttp-backed connections, turns
 * a URL into a cache directory and file name, and refreshes a file's modified time.
 * followRedirects reopens connections through OkHttpConnection and writes each resolved hop back
 * into request.currentUrl, so the caller must use the returned connection. splitUrlPath hashes the
 * host and the query with Md5Hasher and relies on normalizePath, which always returns a string
 * that starts with "/".
 */
package com.vallania.sdk.base.common.download.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.download.httpclient.DownloadConnection;
import com.vallania.sdk.base.common.download.httpclient.OkHttpConnection;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Md5Hasher;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DownloadUtils {
    // HTTP redirect status codes
    private static final int HTTP_MULT_CHOICE = 300;
    private static final int HTTP_MOVED_PERM = 301;
    private static final int HTTP_MOVED_TEMP = 302;
    private static final int HTTP_SEE_OTHER = 303;
    private static final int HTTP_TEMP_REDIRECT = 307;
    private static final int HTTP_PERM_REDIRECT = 308;

    /**
     * Follows at most 10 redirect hops. Each hop closes the previous response and reconnects with
     * the same rangeStart. currentUrl ends up as the last Location. A redirect with no Location,
     * or too many hops, throws IllegalAccessException.
     */
    public static DownloadConnection followRedirects(DownloadConnection connection, DownloadRequest request)
            throws IOException, IllegalAccessException {
        int redirectionCount = 0;
        // The connection must be an OkHttpConnection that has already connected.
        Response response = ((OkHttpConnection) connection).response;
        int code = response.code;
        String location = response.header("Location");

        do {
            // Only these six codes count as redirects; any other code, including 304, hands back
            // the current connection unchanged.
            if (code != HTTP_MOVED_PERM
                    && code != HTTP_MOVED_TEMP
                    && code != HTTP_SEE_OTHER
                    && code != HTTP_MULT_CHOICE
                    && code != HTTP_TEMP_REDIRECT
                    && code != HTTP_PERM_REDIRECT) {
                return connection;
            }
            if (location == null) {
                throw new IllegalAccessException("Location is null");
            }

            Response responseInfo = ((OkHttpConnection) connection).response;
            if (responseInfo != null) {
                try {
                    responseInfo.close();
                } catch (Throwable ignored) {
                }
            }
            // The limit is checked after the close, so the tenth redirect's response is already
            // closed when the exception is thrown.
            if (redirectionCount == 10) {
                break;
            }
            request.currentUrl = new URL(new URL(request.currentUrl), location).toString();
            connection = new OkHttpConnection();
            connection.connect(request);
            Response redirectedResponse = ((OkHttpConnection) connection).response;
            code = redirectedResponse.code;
            // A null Location here is rejected only if the next pass sees another redirect code.
            location = redirectedResponse.header("Location");
        } while (++redirectionCount <= 10);

        throw new IllegalAccessException("Max redirection done");
    }

    public static HashMap<String, String> splitUrlPath(String urlStr) {
        HashMap<String, String> urlMap = new HashMap<>();
        Uri url = Uri.parse(urlStr);
        String host = Md5Hasher.md5Hex(url.getHost());
        String path = url.getPath();
        String query = url.getQuery();

        if (!TextUtils.isEmpty(path)) {
            String normalizedPath = normalizePath(path);
            // lastIndexOf never returns -1 because normalizePath always starts with "/". A path
            // ending in "/" yields the name "/".
            String tempPath = host.concat(normalizedPath.substring(0, normalizedPath.lastIndexOf("/")));
            String tempName = normalizedPath.substring(normalizedPath.lastIndexOf("/"));
            if (query != null) {
                tempName += "_" + Md5Hasher.md5Hex(query);
            }
            urlMap.put("path", tempPath);
            urlMap.put("name", tempName);
            urlMap.put("full_path", path);
        }

        return urlMap;
    }

    /**
     * ".." removes the previous segment but never goes above the root, and "." is dropped. Either
     * one at the end keeps a trailing slash, so "/a/b/.." becomes "/a/". Empty inner segments are
     * kept.
     */
    private static String normalizePath(String path) {
        List<String> segments = new ArrayList<>();
        // The -1 limit keeps trailing empty parts, so a trailing slash survives. Only the leading
        // empty part at index 0 is skipped.
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            if (i == 0 && part.isEmpty()) {
                continue;
            }
            if ("..".equals(part)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
                if (last) {
                    segments.add("");
                }
            } else if (".".equals(part)) {
                if (last) {
                    segments.add("");
                }
            } else {
                segments.add(part);
            }
        }
        // An empty segment list yields "/", so "/.." normalizes to "/".
        return "/" + TextUtils.join("/", segments);
    }

    /**
     * Sets the modified time to now, so CacheManager's oldest-first trimming treats the file as
     * recently used. A missing file is ignored.
     */
    public static void touchFile(File file) {
        if (file == null) {
            return;
        }
        try {
            if (!file.exists()) {
                return;
            }
            long updateTime = System.currentTimeMillis();
            // The boolean result of setLastModified is ignored, so a refused update passes
            // silently.
            file.setLastModified(updateTime);
        } catch (Exception e) {
            // Only an exception, such as a SecurityException from exists or setLastModified, is
            // logged. The caller never sees it.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [DownloadUtils]  updateFileTime Failed: ", e));
        }
    }
}
