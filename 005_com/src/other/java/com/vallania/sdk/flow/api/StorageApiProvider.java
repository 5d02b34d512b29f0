/*
 * Serves three cache operations (existCache, getCacheFile and downloadFile), each keyed by a
 * file_url string in a parameter map. When called on the main thread, execute runs executeMethod
 * on a light pool thread and wraps the callback in OwnerResultCallback; otherwise it runs inline.
 * executeMethod takes its map from paramsData or from the request's paramsMap, then reports
 * outcomes through the callback, with errors delivered as IllegalArgumentException objects rather
 * than thrown. downloadFile completes later through DownloadResultCallback.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.StringConcat;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 存储服务类，处理缓存文件的管理
 * 包括获取缓存文件、下载文件和检查文件是否存在
 */
public class StorageApiProvider implements ApiProvider {

    @Override
    public final void execute(String method, Object paramsData, ApiRequest params,
                        ComponentContext context, boolean isMainThread, ApiResultCallback resultCallback) {
        // The weak reference and the plain callback are both handed to OwnerResultCallback, which
        // prefers the weak one at delivery time.
        WeakReference<ApiResultCallback> callbackRef = new WeakReference<>(resultCallback);
        if (isMainThread) {
            ThreadPoolManager.executeLight(new Runnable() {
                public void run() {
                    executeMethod(method, paramsData, params, new OwnerResultCallback(callbackRef, resultCallback));
                }
            }, "StorageApiProvider-execute");
        } else {
            // Off the main thread the work runs inline and holds the callback directly until the
            // result is delivered.
            executeMethod(method, paramsData, params, resultCallback);
        }
    }
    public static void executeMethod(String method, Object paramsData, ApiRequest params, ApiResultCallback callback) {
        Map<String, Object> methodParams = null;
        try {
            // A Map in paramsData wins over params.paramsMap; for example, paramsData {file_url:
            // "a"} is used even when the request also carries a map. The unchecked cast does not
            // verify key or value types.
            if (paramsData != null && paramsData instanceof Map) {
                methodParams = (Map<String, Object>) paramsData;
            } else if (params != null && params.paramsMap != null) {
                methodParams = params.paramsMap;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [StorageApiProvider] getParamsData failed: ", e));
        }
        if (methodParams == null) {
            String error = StringConcat.concat("  execute, StorageApiProvider, handle method ", method, "  paramsData is error");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.format("StorageApiProvider", error));
            // A missing map ends the call here for every method name, and the callback receives
            // the exception as its result.
            callback.onResult(new IllegalArgumentException(error));
            return;
        }

        try {
            // Switching on a null method throws NullPointerException, which the outer catch only
            // logs, so the callback receives nothing in that case.
            switch (method) {
                //查询缓存文件 url:string 返回值类型 boolean
                case "existCache":
                    String existFileUrl = extractFileUrl(methodParams);
                    // An empty URL answers false without consulting FileCache.
                    boolean isExist = TextUtils.isEmpty(existFileUrl) ? false : FileCache.isCached(existFileUrl);
                    callback.onResult(isExist);
                    return;
                //获取缓存文件 url:string 返回值类型 File
                case "getCacheFile":
                    File cacheFile = null;
                    try {
                        String getFileUrl = extractFileUrl(methodParams);
                        // Any failure in the lookup leaves cacheFile null, and null is still
                        // delivered, so callers cannot tell a cache miss from an error.
                        cacheFile = TextUtils.isEmpty(getFileUrl) ? null : FileCache.getCacheFile(getFileUrl);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [StorageApiProvider] getCacheFile failed: " + e);
                    }
                    callback.onResult(cacheFile);
                    return;
                //下载文件 url:string 返回值类型 File
                case "downloadFile":
                    String downloadUrl = extractFileUrl(methodParams);
                    if (TextUtils.isEmpty(downloadUrl)) {
                        callback.onResult(new IllegalArgumentException("File Url is empty"));
                        return;
                    } else {
                        // Returns at once; the result arrives only when FileDownloadManager calls
                        // the listener.
                        FileDownloadManager.downloadFile(downloadUrl, new DownloadResultCallback(callback));
                        return;
                    }
                default:
                    String error = "not support method:" + method;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, error);
                    callback.onResult(new IllegalArgumentException(error));
                    return;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [StorageApiProvider] executeImpl Failed: ", e));
        }
    }

    public static String extractFileUrl(Map<String, Object> params) {
        try {
            // Missing and non-String values both yield an empty string; for example, {file_url:
            // 42} gives "", which each caller treats as no URL.
            Object fileUrlObj = params.get("file_url");
            if (fileUrlObj == null || !(fileUrlObj instanceof String)) {
                return "";
            }
            return (String) fileUrlObj;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [StorageApiProvider] extractFileUrl failed: ", e));
            return "";
        }
    }
}
