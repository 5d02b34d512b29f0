package com.vallania.sdk.base.common.download.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.download.httpclient.HttpClientConnection;
import com.vallania.sdk.base.common.download.httpclient.HttpConnection;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.UrlPartEncoder;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DownloadFileUtils {
    /**
     * Follows 300, 301, 302, 303, 307 and 308; any other code returns the current connection.
     * Connections must be HttpClientConnection.
     */
    public static HttpConnection followRedirects(HttpConnection connection, DownloadRequest request)
            throws IllegalAccessException, IOException {
        int redirectResponseCode = ((HttpClientConnection) connection).response.code;
        String Location = ((HttpClientConnection) connection).response.header("Location");
        int maxRedirectCount = 10;
        int redirectCount = 0;
        while (true) {
            if (redirectResponseCode != 301 && redirectResponseCode != 302 && redirectResponseCode != 303 && redirectResponseCode != 300 && redirectResponseCode != 307 && redirectResponseCode != 308) {
                return connection;
            }
            if (Location == null) {
                throw new IllegalAccessException("Location is null");
            }
            if (redirectCount >= maxRedirectCount) {
                throw new IllegalAccessException("Max redirection done");
            }
            // Set before connect, which reads currentUrl; downloadedBytes is unchanged, so each
            // hop requests the same range.
            request.currentUrl = new java.net.URL(new java.net.URL(request.currentUrl), Location).toString();
            HttpClientConnection redirectConnection = new HttpClientConnection();
            connection = redirectConnection;
            redirectConnection.connect(request);
            redirectResponseCode = redirectConnection.response.code;
            Location = redirectConnection.response.header("Location");
            redirectCount++;
        }
    }
    /**
     * For path "/a/b/v.mp4" and query "x=1", "path" is the encoded host plus "/a/b", "name" is
     * "/v.mp4_" plus the encoded query, and "full_path" is the raw path. An empty path gives an
     * empty map.
     */
    public static HashMap parseUrlParts(String str) {
        HashMap hashMap = new HashMap();
        Uri parse = Uri.parse(str);
        String hostPart = UrlPartEncoder.encode(parse.getHost());
        String path = parse.getPath();
        String query = parse.getQuery();
        if (!TextUtils.isEmpty(path)) {
            hashMap.put("path", hostPart.concat(path.substring(0, path.lastIndexOf("/"))));
            String name;
            if (query != null) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(path.substring(path.lastIndexOf("/")));
                sb2.append("_");
                sb2.append(UrlPartEncoder.encode(query));
                name = sb2.toString();
            } else {
                name = path.substring(path.lastIndexOf("/"));
            }
            hashMap.put("name", name);
            hashMap.put("full_path", path);
        }
        return hashMap;
    }
    public static void touchFile(File fileInfoArr) {
        if (fileInfoArr != null) {
            try {
                if (fileInfoArr.exists()) {
                    ReentrantReadWriteLock lock = SharedLocks.lock;
                    // trimCache deletes by oldest modification time, so touching a file keeps it
                    // longer; failures are only logged.
                    fileInfoArr.setLastModified(TimeManager.instance.now());
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DownloadUtils]  updateFileTime Failed: " + e);
            }
        }
    }
    public static long parseMaxAge(String cacheControl) {
        long t1 = 0;
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DownloadUtils] parseMaxAge: cacheControl = " + cacheControl);
            if (!TextUtils.isEmpty(cacheControl) && cacheControl.contains("max-age")) {
                for (String str : cacheControl.split(",")) {
                    if (str.contains("max-age")) {
                        // Seconds become milliseconds: "public, max-age=7200" gives 7,200,000. The
                        // last max-age token wins; a malformed one ends parsing and keeps any
                        // earlier value.
                        t1 = 1000 * Long.parseLong(str.split("=")[1]);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DownloadUtils] parseMaxAge: " + e);
        }
        // keep the value between one hour and three days, else use three days
        if (t1 <= 3600000 || t1 > 259200000) {
            t1 = 259200000;
        }
        return t1;
    }
}
