/*
 * Describes one download by URL and tracks its state, listener and place in the shared request
 * map. enqueue puts the request into DownloadQueueHolder.queue keyed by originUrl and starts a
 * DownloadTask on TaskExecutor only when that URL is not already present. finish, which fail
 * calls, removes the key so the same URL can be queued again. url starts equal to originUrl and
 * may be changed elsewhere, while originUrl stays the map key.
 */
package com.vallania.sdk.base.common.download.request;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.download.RequestHandle;
import com.vallania.sdk.base.common.download.internal.DownloadQueueHolder;
import com.vallania.sdk.base.common.download.internal.DownloadTask;
import com.vallania.sdk.base.common.download.internal.RequestQueue;
import com.vallania.sdk.base.common.download.listener.DownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;

public final class DownloadRequest {

    /**
     * State is in cancelled
     */
    public static final int STATE_CANCELED = 4;

    /**
     * State is in failed
     */
    public static final int STATE_FAILED = 5;
    /** State while the download runs. */
    public static final int RUNNING = 1;
    /** State once the file is cached. */
    public static final int SUCCESS = 3;
    /**
     * This is the url used for downloading.
     */
    public String url;
    /**
     * Request state
     **/
    public int state;
    /**
     * Show progress listener
     */
    public DownloadListener listener;
    /**
     * Download task has been assigned.
     */
    public RequestHandle task;
    /**
     * The start position of request
     */
    public long rangeStart;
    /**
     * The length of the content to load
     */
    public long contentLength;
    /**
     * The url being loaded.
     */
    public final String originUrl;
    /**
     * Receives the download progress.
     */
    public com.vallania.sdk.base.common.download.UrlRequestCallback requestCallback;

    public DownloadRequest(String url) {
        originUrl = url;
        this.url = originUrl;
        new HashMap<>();
    }

    public final long getContentLength() {
        return contentLength;
    }

    public final int getState() {
        return state;
    }

    public final void enqueue(DownloadListener listener) {
        this.listener = listener;
        RequestQueue queue = DownloadQueueHolder.queue;
        try {
            // A second request for a URL already in the map is dropped: its listener is stored on
            // it, but no task runs for it.
            if (!queue.requests.containsKey(originUrl)) {
                queue.requests.put(originUrl, this);
                TaskExecutor.execute(new DownloadTask(this));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("    >> [DownloadRequestQueue]  addRequest Failed: ", e));
        }
    }

    public final void fail(DownloadError error) {
        try {
            // A cancelled request neither reports failure nor calls finish here.
            if (state == STATE_CANCELED) {
                return;
            }

            state = STATE_FAILED;
            DownloadListener listener = this.listener;
            if (listener != null) {
                // Failure reaches the listener as a null result plus the error, before the request
                // is cleaned up.
                listener.onComplete(null, error);
            }
            this.finish();
        } catch (Exception ignored) {

        }
    }

    public final void finish() {
        // Clearing the task and listener drops those references, and removing the key lets a later
        // enqueue of this URL start a new task.
        this.task = null;
        this.listener = null;
        RequestQueue queue = DownloadQueueHolder.queue;
        try {
            queue.requests.remove(originUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    LogFormatter.format("    >> [DownloadRequestQueue]  finish Failed: ", e));
        }
    }

    /** {@link #enqueue} under the name other callers use. */
    public final void start(DownloadListener listener) {
        enqueue(listener);
    }
}
