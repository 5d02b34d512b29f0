/*
 * Serves a previously downloaded copy of a URL to a WebView as a WebResourceResponse, and offers a
 * quick check of whether a string looks like Base64. getCachedResponse asks FileCache about one
 * fragment-stripped URL: its header file, its CacheHeaderModel and its body file. It builds a
 * response only when all three exist, no redirect is recorded and a MIME type can be found. Every
 * other case, including any thrown error, yields null.
 */
package com.vallania.sdk.base.common.webview;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.CacheHeaderModel;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class WebResourceCache {

    public static WebResourceResponse getCachedResponse(String url) {
        try {
            DeveloperLog.LogD(url);
            // The fragment is cut before any cache lookup, so "a.js#x" and "a.js" map to the same
            // cache entries.
            int indexOf = url.indexOf('#');
            if (indexOf != -1) {
                url = url.substring(0, indexOf);
            }

            File cacheFile = FileCache.getCacheFileWithSuffix(url, "-header");
            CacheHeaderModel downloadModel = FileCache.getDownloadModel(url);

            if (downloadModel != null && cacheFile != null && cacheFile.exists()) {
                // An entry recorded with a redirect URL is never served from cache, so null is
                // returned.
                if (!TextUtils.isEmpty(downloadModel.redirectUrl)) {
                    return null;
                }
                boolean existCache = FileCache.existCache(url);
                DeveloperLog.LogD("shouldInterceptRequest url:" + url + "   existCache = " + existCache);
                if (existCache) {
                    String contentType = downloadModel.mimeType;
                    // fall back to the mime type derived from the url extension
                    if (TextUtils.isEmpty(contentType)) {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        // The extension is compared lowercased, so "JS" also matches and gives
                        // application/x-javascript. Other extensions go through the platform
                        // MimeTypeMap, and when no type is found the method falls through to null.
                        contentType = TextUtils.equals("js", extension.toLowerCase(Locale.getDefault())) ? "application/x-javascript" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    if (!TextUtils.isEmpty(contentType)) {
                        FileInputStream source = null;
                        File cacheFileResult = FileCache.getCacheFile(url);
                        if (cacheFileResult != null && cacheFileResult.exists()) {
                            source = new FileInputStream(cacheFileResult);
                        }
                        if (source == null) {
                            return null;
                        }
                        // Encoding is passed as null, and the open stream is handed to the
                        // response without being closed here.
                        WebResourceResponse response = new WebResourceResponse(contentType, null, source);
                        Map<String, String> headerMap = new HashMap<>();
                        // The wildcard CORS header lets pages of any origin read the cached body.
                        headerMap.put("Access-Control-Allow-Origin", "*");
                        response.setResponseHeaders(headerMap);
                        return response;
                    }
                }
            } else {
                DeveloperLog.LogD("shouldInterceptRequest url:" + url + "   headerFile not exists");
            }
            return null;
        } catch (Exception e) {
            DeveloperLog.LogD("ResUtil", e);
        } catch (Throwable e) {
            DeveloperLog.LogD("ResUtil", e);
        }
        return null;
    }

    /**
     * Returns true when the length is a nonzero multiple of four and the first characters (at most
     * 12, not counting one or two trailing '=') are all A–Z, a–z, 0–9, '+' or '/'. Later
     * characters are not checked, so a 16-char string with a bad 14th char still passes; "ab+/"
     * passes and "ab-/" fails.
     */
    public static boolean isBase64(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }

        int len = content.length();
        if (len % 4 != 0) {
            return false;
        }

        int paddingCount = 0;
        if (content.charAt(len - 1) == '=') {
            paddingCount++;
            // len is at least 4 here, so len - 2 is in range.
            if (content.charAt(len - 2) == '=') {
                paddingCount++;
            }
        }

        int checkLen = Math.min(12, len - paddingCount);
        for (int i = 0; i < checkLen; i++) {
            char c = content.charAt(i);
            if (!((c >= 'A' && c <= 'Z') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= '0' && c <= '9') ||
                    c == '+' || c == '/')) {
                return false;
            }
        }

        return true;
    }
}
