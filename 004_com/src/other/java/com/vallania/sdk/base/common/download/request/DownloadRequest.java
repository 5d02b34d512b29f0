/*
 * Tracks one download keyed by its original URL and registers it in the shared DownloadQueueHolder
 * map, which blocks a second submission of the same URL. enqueue stores the listener, adds the map
 * entry, then hands a DownloadRequestRunnable for this request to the IO executor. fail and finish
 * undo that registration. fail sets state to 5 and reports the error to the listener unless state
 * is already 4. finish clears task and listener and removes the map entry, so the URL can be
 * enqueued again.
 */
package com.vallania.sdk.base.common.download.request;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.download.DownloadCall;
import com.vallania.sdk.base.common.download.internal.DownloadQueueHolder;
import com.vallania.sdk.base.common.download.internal.DownloadRequestQueue;
import com.vallania.sdk.base.common.download.internal.DownloadRequestRunnable;
import com.vallania.sdk.base.common.download.listener.DownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;

public final class DownloadRequest {
    public final String originalUrl;
    public DownloadCall task;
    public DownloadListener listener;
    public long downloadedBytes, totalBytes; // 已下载的bytes与总bytes
    /**
     * Starts equal to originalUrl, but only originalUrl is used as the queue map key, so changing
     * currentUrl affects neither deduplication nor removal.
     */
    public String currentUrl;
    public int state;

    public DownloadRequest(String url) {
        this.originalUrl = url;
        this.currentUrl = url;
        new HashMap<>();
    }

    public final long getTotalBytes() {
        return this.totalBytes;
    }

    public final int getState() {
        return this.state;
    }

    public final void enqueue(DownloadListener listener) {
        this.listener = listener;
        DownloadRequestQueue queue = DownloadQueueHolder.INSTANCE;
        try {
            // 同一地址已在队列中时不重复提交
            if (queue.requestMap.containsKey(this.originalUrl)) {
                return;
            }
            // The entry is added before submission, so a repeat enqueue of this URL returns early
            // while this one is pending or running.
            queue.requestMap.put(this.originalUrl, this);
            DownloadRequestRunnable runnable = new DownloadRequestRunnable(this);
            if (ExecutorManager.ioExecutor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "submitIO-Runnable");
                try {
                    ExecutorManager.ioExecutor.submit(runnable);
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "mIOExecutor error", t);
                    // A rejected submission goes through fail, which removes the map entry again
                    // via finish.
                    fail(DownloadError.exception(t));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [DownloadRequestQueue]  addRequest Failed: ", e));
        }
    }

    public final void fail(DownloadError ec) {
        try {
            // When state is already 4, fail leaves state, listener and map entry untouched.
            if (this.state != 4) {
                this.state = 5;
                try {
                    if (this.listener != null) {
                        this.listener.onError(null, ec);
                    }
                } finally {
                    // In finally so the map entry is removed and references dropped even if the
                    // listener's onError throws.
                    finish();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void finish() {
        this.task = null;
        this.listener = null;
        DownloadRequestQueue queue = DownloadQueueHolder.INSTANCE;
        try {
            queue.requestMap.remove(this.originalUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [DownloadRequestQueue]  finish Failed: ", e));
        }
    }
}
