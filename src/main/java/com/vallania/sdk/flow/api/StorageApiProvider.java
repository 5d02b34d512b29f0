/*
 * Serves three file actions keyed by a file URL: starting a download, fetching a cached file, and
 * checking whether a URL is cached. execute either runs handleMethod on the calling thread or
 * hands it to ExecutorManager inside a StorageMethodTask, whose callback wrapper reaches the
 * caller's callback through a WeakReference. handleMethod resolves the parameter map, switches on
 * the action, and passes the outcome, argument errors included, as a single object to
 * ApiResultCallback.onResult.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.TextJoiner;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class StorageApiProvider implements ApiProvider {

    private static final String TAG = "StorageApiProvider";

    /**
     * Returns the file_url value only when it is a String. A missing key, a non-string value or a
     * null map (its NullPointerException is caught) all yield the empty string, which callers
     * treat as no URL.
     */
    public static String extractFileUrl(Map<?, ?> paramsData) {
        try {
            Object fileUrlObj = paramsData.get("file_url");
            if (fileUrlObj != null && fileUrlObj instanceof String) {
                return (String) fileUrlObj;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [" + TAG + "] extractFileUrl failed: ", e));
        }
        return "";
    }

    public static void handleMethod(final String action, final Object params, final ComponentIntermediateState paramsData, final ApiResultCallback callback) {
        Map<?, ?> paramsMap = null;
        
        try {
            // A Map passed directly as params wins; paramsData.extras is consulted only when
            // params is not a Map.
            if (params instanceof Map<?, ?>) {
                paramsMap = (Map<?, ?>) params;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [" + TAG + "] getParamsData failed: ", e));
        }

        if (paramsMap == null && paramsData != null) {
            try {
                paramsMap = paramsData.extras;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [" + TAG + "] getParamsData failed: ", e));
            }
        }

        // With neither source available, the callback gets an IllegalArgumentException and no
        // action runs, so even an unsupported action name gets this error first.
        if (paramsMap == null) {
            String message = TextJoiner.join("  execute, " + TAG + ", handle method ", action, "  paramsData is error");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format(TAG, message));
            callback.onResult(new IllegalArgumentException(message));
            return;
        }

        try {
            Map<?, ?> finalParamsMap = paramsMap;
            
            switch (action) {
                case "downloadFile":
                    String url = extractFileUrl(finalParamsMap);
                    if (!TextUtils.isEmpty(url)) {
                        // The callback fires later from DownloadFileListener, when the download
                        // manager reports completion, not from this branch.
                        FileDownloadManager.downloadFile(url, new DownloadFileListener(callback));
                    } else {
                        callback.onResult(new IllegalArgumentException("File Url is empty"));
                    }
                    break;

                case "getCacheFile":
                    File cacheFile = null;
                    try {
                        String urlForCache = extractFileUrl(finalParamsMap);
                        if (!TextUtils.isEmpty(urlForCache)) {
                            cacheFile = FileCache.getCacheFile(urlForCache);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [" + TAG + "] getCacheFile failed: " + e);
                    }
                    // The callback fires here in every case, with null when the URL is empty or
                    // the lookup throws.
                    callback.onResult(cacheFile);
                    break;

                case "existCache":
                    boolean flag = false;
                    String urlForExist = extractFileUrl(finalParamsMap);
                    if (!TextUtils.isEmpty(urlForExist)) {
                        // Either lookup counts: file_url "clip.mp4" found only by the fallback
                        // still gives true. An empty URL gives false with no lookup.
                        flag = FileCache.isCached(100, urlForExist) || FileCache.isCachedFallback(100, urlForExist);
                    }
                    callback.onResult(flag);
                    break;

                default:
                    String msg = "not support method:" + action;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, msg);
                    callback.onResult(new IllegalArgumentException(msg));
                    break;
            }
        } catch (Exception e) {
            // A null action, or an exception thrown by the callback itself, ends here and is only
            // logged; the callback is not called again.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [" + TAG + "] executeImpl Failed: ", e));
        }
    }

    @Override
    public final void execute(String action, Object params, ComponentIntermediateState paramsData, ComponentContext componentContext, boolean useCoroutine, ApiResultCallback callback) {
        // In the synchronous path the callback is held directly until the result is delivered.
        final WeakReference<ApiResultCallback> callbackRef = new WeakReference<>(callback);

        // The async path returns at once. The sync path delivers its result before execute
        // returns, except for downloadFile, which reports after the download completes.
        if (useCoroutine) {
            ExecutorManager.executeLight(new StorageMethodTask(this, action, params, paramsData, componentContext, callbackRef, callback), "StorageApiProvider-execute");
        } else {
            handleMethod(action, params, paramsData, callback);
        }
    }
}
