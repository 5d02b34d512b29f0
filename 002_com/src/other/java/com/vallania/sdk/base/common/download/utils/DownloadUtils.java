/*
 * Helpers used on the download path. They follow HTTP redirects for a request, turn a URL into a
 * cache directory and file name, touch a file's modification time, and convert a Cache-Control
 * header into a cache lifetime in milliseconds. followRedirects reissues the request through new
 * HttpCall objects and keeps request.currentUrl at the latest target.
 */
package com.vallania.sdk.base.common.download.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.download.httpclient.HttpCall;
import com.vallania.sdk.base.common.download.httpclient.HttpClient;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.SafeEncoder;
import com.vallania.sdk.base.manager.Clock;
import com.vallania.sdk.base.manager.ManagerLocks;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DownloadUtils
 *
 * 下载辅助方法：
 * - 硬重定向逻辑，根据 HTTP 结果（如 Location）重新发起请求；
 * - 解析 URL，用于创建下载文件路径；
 * - 更新文件时间、解析 max-age。
 */
public abstract class DownloadUtils {

    /**
     * The client must be an HttpCall whose response is already set. Each redirect code (300, 301,
     * 302, 303, 307, 308) resolves Location against currentUrl and executes a new call; path
     * /x/y.mp4 with Location ../z.mp4 becomes /z.mp4. At most 10 new requests are made.
     */
    public static HttpClient followRedirects(HttpClient client, DownloadRequest request) {

        HttpCall call = (HttpCall) client;
        int code = call.response.code;
        String location = call.response.header("Location");
        for (int i = 0; i < 10; i++) {
            if (code == 301 || code == 302 || code == 303 || code == 300 || code == 307 || code == 308) {
                if (location == null) {
                    // IllegalAccessException is a checked exception; sneakyThrow lets it escape
                    // although this method declares no throws clause.
                    throw sneakyThrow(new IllegalAccessException("Location is null"));
                } else {
                    try {
                        request.currentUrl = new java.net.URL(new java.net.URL(request.currentUrl), location).toString();
                    } catch (java.net.MalformedURLException e) {
                        throw sneakyThrow(e);
                    }
                    call = new HttpCall();
                    client = call;
                    call.execute(request);
                    code = call.response.code;
                    location = call.response.header("Location");
                }
            } else {
                return client;
            }
        }
        // Reached only after ten redirects in a row. The last response decides whether the client
        // is returned or the method throws.
        if (!(code == 301 || code == 302 || code == 303 || code == 300 || code == 307 || code == 308)) {
            return client;
        }
        throw sneakyThrow(new IllegalAccessException("Max redirection done"));
    }

    /**
     * Example: for path /a/b/c.mp4 with query v=1, "path" is the encoded host plus /a/b. "name" is
     * /c.mp4 followed by _ and the encoded query, and "full_path" is /a/b/c.mp4. The name keeps
     * its leading slash. An empty path yields an empty map.
     */
    public static HashMap parseUrlPath(String url) {
        HashMap result = new HashMap();
        Uri uri = Uri.parse(url);

        String host = SafeEncoder.encode(uri.getHost());
        String path = uri.getPath();
        String query = uri.getQuery();
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        result.put("path", host.concat(path.substring(0, path.lastIndexOf("/"))));
        String name = path.substring(path.lastIndexOf("/"));
        if (query != null) {
            name += "_" + SafeEncoder.encode(query);
        }
        result.put("name", name);
        result.put("full_path", path);
        return result;
    }

    /**
     * Sets the modified time to Clock.instance.now(). CacheManager.freeSpaceIfNeeded deletes the
     * files with the oldest such time first, so this marks a file as recently used. A null or
     * missing file is ignored.
     */
    public static void updateFileTime(File file) {
        if (file == null) {
            return;
        }
        try {
            if (file.exists()) {
                ReentrantReadWriteLock lock = ManagerLocks.lock;
                file.setLastModified(Clock.instance.now());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [DownloadUtils]  updateFileTime Failed: ", e));
        }
    }


    /**
     * The max-age seconds are converted to milliseconds, and the last comma-separated part
     * containing max-age wins. max-age=7200 gives 7,200,000 and is kept, while max-age=60 becomes
     * 259,200,000. A value that fails to parse, such as one with spaces around =, is logged and
     * leaves the earlier value before the clamp.
     */
    public static long parseMaxAge(String cacheControl) {
        long maxAge = 0;
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DownloadUtils] parseMaxAge: cacheControl = " + cacheControl);
            if (!TextUtils.isEmpty(cacheControl) && cacheControl.contains("max-age")) {
                String[] split = cacheControl.split(",");
                Long maxAgeValue = 0L;
                for (String cconValue : split) {
                    if (!cconValue.contains("max-age")) {
                        continue;
                    }
                    String[] value = cconValue.split("=");
                    maxAgeValue = Long.parseLong(value[1]);
                    maxAge = (maxAgeValue * 1000);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.format("    >> [DownloadUtils] parseMaxAge: ", e));
        }
        // 不超过 1 小时或超过 3 天时，使用 3 天
        if(maxAge <= (60*60*1000) || maxAge >(3*24*60*60*1000)){
            maxAge =(3*24*60*60*1000);
        }
        return maxAge;
    }

    // 不声明受检异常地抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
