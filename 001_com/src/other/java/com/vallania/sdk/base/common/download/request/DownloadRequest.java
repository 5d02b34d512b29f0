/*
 * Tracks one download from enqueue to its end. enqueue registers the request in the shared queue's
 * map under its original URL and hands a DownloadTask to the executor, and the task moves state
 * along. fail or release end the request by clearing the listener and call and removing the map
 * entry, so the same URL can be queued again.
 */
package com.vallania.sdk.base.common.download.request;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.download.DownloadCall;
import com.vallania.sdk.base.common.download.listener.DownloadListener;
import com.vallania.sdk.base.common.download.internal.DownloadManagerHolder;
import com.vallania.sdk.base.common.download.internal.DownloadRequestQueue;
import com.vallania.sdk.base.common.download.internal.DownloadTask;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;

public final class DownloadRequest {

    public static final int RUNNING = 1;
    public static final int CANCELLED = 4;
    public static final int SUCCESS = 3;
    private static final int FAILED = 5;
    public final String originalUrl;
    public long contentLength;
    public long rangeStart;
    /**
     * Holds one of the constants above; DownloadTask sets RUNNING, and once the state is
     * CANCELLED, fail does nothing.
     */
    public int state;
    public String currentUrl;
    public DownloadListener listener;
    public DownloadCall call;

    public DownloadRequest(String url) {
        originalUrl = url;
        currentUrl = url;
        new HashMap<>();
    }

    public final int getState() {
        return state;
    }

    /**
     * The listener is stored even when the URL is already in the map; in that case this request is
     * not added and no task starts.
     */
    public final void enqueue(DownloadListener listener) {
        this.listener = listener;
        DownloadRequestQueue queue = DownloadManagerHolder.queue;
        try {
            if (!queue.requests.containsKey(originalUrl)) {
                queue.requests.put(originalUrl, this);
                TaskExecutor.execute(new DownloadTask(this));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    ErrorFormatter.format("    >> [DownloadRequestQueue]  addRequest Failed: ", e));
        }
    }

    /**
     * Reports the failure to the listener with a null file and then releases. An exception thrown
     * by the listener is swallowed, and that also skips release.
     */
    public final void fail(DownloadError error) {
        try {
            if (this.state == CANCELLED) {
                return;
            }
            this.state = FAILED;
            if (this.listener != null) {
                this.listener.onFinished(null, error);
            }
            this.release();
        } catch (Exception ignored) {
        }
    }

    public final void release() {
        this.call = null;
        this.listener = null;
        DownloadRequestQueue queue = DownloadManagerHolder.queue;
        try {
            queue.requests.remove(originalUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    ErrorFormatter.format("    >> [DownloadRequestQueue]  finish Failed: ", e));
        }
    }
}
