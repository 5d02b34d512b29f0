/*
 * Describes one download by URL and hands it to the shared queue and the IO executor. enqueue
 * stores the listener, registers the request in SceneCallback.queue.requests under its original
 * URL, and submits a SubSceneCallback that runs the download. A second request for a URL already
 * in that map keeps its own listener but is never submitted.
 */
package com.vallania.sdk.base.common.download.request;

import com.vallania.sdk.base.common.download.DownloadTask;
import com.vallania.sdk.base.common.download.listener.FileDownloadListener;
import com.vallania.sdk.base.common.download.internal.SceneCallback;
import com.vallania.sdk.base.common.download.internal.SubSceneCallback;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;

public final class DownloadRequest {
    public long downloadedBytes;
    /**
     * Starts as the original URL and is rewritten by followRedirects, so later Range requests go
     * to the last redirect target. originalUrl stays the key for the queue and the cache.
     */
    public String currentUrl;
    public final String originalUrl;
    public long totalBytes;

    public FileDownloadListener listener;
    public DownloadTask result;
    // 1 running, 3 succeeded, 5 failed
    public int status;

    public DownloadRequest(String url) {
        originalUrl = url;
        currentUrl = url;
        new HashMap<>();
    }

    public final long getTotalBytes() {
        return totalBytes;
    }

    public final int getStatus() {
        return status;
    }

    public final void enqueue(FileDownloadListener fileDownloadListener) {
        this.listener = fileDownloadListener;
        if (SceneCallback.queue.requests.containsKey(originalUrl)) {
            return;
        }

        SceneCallback.queue.requests.put(originalUrl, this);
        Runnable submitIORunnable = new SubSceneCallback(this);
        // When the IO executor is null nothing is submitted, yet the request stays registered in
        // the queue map under its URL.
        if (TaskExecutor.ioExecutor != null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "submitIO-Runnable");
            try {
                TaskExecutor.ioExecutor.submit(submitIORunnable);
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "mIOExecutor error", th);
            }
        }
    }

}
