/*
 * Each non-empty URL is downloaded on its own through FileDownloadManager, and each callback adds
 * one result object to a shared array under a lock. A shared counter makes the last callback to
 * finish deliver the reply, so the page gets it once. An empty list or unparsable input gets a
 * failure reply at once, and start only forwards to dispatch.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads the resources a hybrid page asked for (download, a JSON array of URLs) into the SDK's
 * file cache, then answers the page's callback once with each URL's local path or error.
 */
public abstract class DownloadDispatcher {

    public static void dispatch(HybridJsBridge bridge, String resourceListJson, String callbackId) {
        try {
            JSONArray urls = new JSONArray(resourceListJson);
            final JSONArray results = new JSONArray();
            // Counting before any download starts keeps an early callback from taking the counter
            // to zero while URLs are still being launched.
            int count = 0;
            for (int i = 0; i < urls.length(); i++) {
                if (!TextUtils.isEmpty(urls.optString(i))) count++;
            }
            // For [] or [""] no callback would ever fire, so the failure reply is sent here.
            if (count == 0) {
                WebRequestDispatcher.deliver(bridge, callbackId, "{\"success\":false,\"files\":[]}");
                return;
            }
            final AtomicInteger remaining = new AtomicInteger(count);
            for (int i = 0; i < urls.length(); i++) {
                final String url = urls.optString(i);
                if (TextUtils.isEmpty(url)) continue;
                FileDownloadManager.downloadFileAsync(url, (File cacheFile, String errorMsg) -> {
                    // The lock makes the puts into the shared array one at a time across
                    // callbacks.
                    synchronized (results) {
                        try {
                            JSONObject item = new JSONObject();
                            item.put("url", url);
                            item.put("success", cacheFile != null);
                            if (cacheFile != null) {
                                item.put("path", cacheFile.getAbsolutePath());
                            } else if (errorMsg != null) {
                                item.put("error", errorMsg);
                            }
                            // Items go in by completion order, not by their order in the request.
                            results.put(item);
                        } catch (Throwable ignored) {
                        }
                    }
                    // The decrement sits outside the try, so an item that failed to build still
                    // counts. With three URLs, the third callback to finish sends the reply.
                    if (remaining.decrementAndGet() == 0) {
                        try {
                            JSONObject reply = new JSONObject();
                            // This is true even when every file failed, so the page must read each
                            // item's own success.
                            reply.put("success", true);
                            reply.put("files", results);
                            WebRequestDispatcher.deliver(bridge, callbackId, reply.toString());
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] download failed: " + t);
            // Reached when the input is not a JSON array, for example.
            WebRequestDispatcher.deliver(bridge, callbackId, "{\"success\":false,\"files\":[]}");
        }
    }

    public static void start(HybridJsBridge bridge, String resourceListJson, String callbackId) { dispatch(bridge, resourceListJson, callbackId); }
}
