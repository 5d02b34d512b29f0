/*
 * Holds one download's URLs, listener, session and status, and submits itself to the shared IO
 * executor. enqueue registers the request in RequestQueues.downloadQueue keyed by originalUrl, so
 * only one download per URL can be queued at a time, and then submits a DownloadTask. finish
 * clears the listener and session and removes that key. fail reports an error to the listener
 * before finishing. Because of that key, the same URL can be enqueued again only after finish has
 * removed it.
 */
package com.vallania.sdk.base.common.download.request;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.download.DownloadSession;
import com.vallania.sdk.base.common.download.internal.DownloadRequestQueue;
import com.vallania.sdk.base.common.download.internal.DownloadTask;
import com.vallania.sdk.base.common.download.internal.RequestQueues;
import com.vallania.sdk.base.common.download.listener.DownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.executor.IoExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;

/**
 * 该类表示单个下载请求的状态与上下文。包含请求 URL、当前地址、监听器、
 * 关联的 DownloadSession 以及运行时状态。
 */
public final class DownloadRequest {

    public final String originalUrl;

    /**
     * Starts equal to originalUrl. DownloadUtils.followRedirects rewrites it to each resolved
     * redirect target, while originalUrl stays the queue and cache key.
     */
    public String currentUrl;

    public DownloadListener listener;

    public long timestamp;

    public long fileSize;

    public DownloadSession session;

    // 1: 开始下载, 3: 成功, 4: 已取消, 5: 失败
    public int status;

    public DownloadRequest(String originalUrl) {
        this.originalUrl = originalUrl;
        this.currentUrl  = originalUrl;
        new HashMap<>();
    }

    public final long getFileSize(){return fileSize;}

    public final int getStatus() {
        return status;
    }

    /**
     * The listener is stored before the duplicate check. A duplicate request therefore keeps its
     * listener but is never run and never called back.
     */
    public final void enqueue(DownloadListener listener) {
        this.listener = listener;
        DownloadRequestQueue queue = RequestQueues.downloadQueue;
        DownloadTask task;
        try {
            // 同一 URL 已在队列中时不重复提交
            if (queue.requests.containsKey(originalUrl)) {
                return;
            }
            queue.requests.put(originalUrl, this);
            task = new DownloadTask(this);
            // Without an executor, the entry just added is removed again so the URL is not blocked
            // for later calls. The listener gets no callback in this case.
            if (IoExecutor.executor == null) {
                queue.requests.remove(originalUrl);
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "submitIO-Runnable");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [DownloadRequestQueue]  addRequest Failed: ", e));
            return;
        }
        try {
            IoExecutor.executor.submit(task);
        } catch (Throwable t) {
            try {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "mIOExecutor error", t);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        MessageFormatter.format("    >> [DownloadRequestQueue]  addRequest Failed: ", e));
            }
            // A rejected or failed submission is reported as exception_error through fail, which
            // also removes the queue entry.
            fail(new DownloadError("exception_error"));
        }
    }


    /**
     * With the listener and session dropped, no later callback can reach them through this
     * request.
     */
    public final void finish() {
        this.session = null;
        this.listener = null;
        DownloadRequestQueue queue = RequestQueues.downloadQueue;
        try {
            queue.requests.remove(originalUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    MessageFormatter.format("    >> [DownloadRequestQueue]  finish Failed: ", e));
        }
    }

    /**
     * A request with status 4 gets no error callback. An exception thrown by the listener is
     * swallowed, and finish is then skipped.
     */
    public final void fail(DownloadError error) {
        try {
            if (status == 4) return;
            status = 5;
            if (listener != null) {
                listener.onResult(null, error);
            }
            finish();
        } catch (Exception e) {
        }
    }


}
