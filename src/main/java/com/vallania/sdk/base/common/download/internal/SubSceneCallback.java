/*
 * Runnable that performs one queued DownloadRequest on the IO executor. It marks the request
 * running, runs a TimeoutGuardedCallback, and then checks the DownloadResult in order: served from
 * cache, cancelled, error, failed, and otherwise a generic failure. The cache, error and fallback
 * outcomes each notify the listener, then clear the request's result and listener and remove it
 * from the shared queue map, so the URL can be enqueued again. A request whose status was already
 * set to canceled is left untouched.
 */
package com.vallania.sdk.base.common.download.internal;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.listener.FileDownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.download.model.DownloadResult;
import com.vallania.sdk.base.common.download.request.DownloadRequest;

import java.io.File;

public final class SubSceneCallback implements Runnable {
    public final DownloadRequest request;

    public SubSceneCallback(DownloadRequest downloadRequest) {
        request = downloadRequest;
    }

    @Override
    public final void run() {
        // running
        request.status = DownloadRequest.RUNNING;
        DownloadResult downloadResult = new TimeoutGuardedCallback(request).execute();
        // fromCache is the success path: the listener receives the cache file looked up by the
        // original URL, but only if that file exists. If it does not, the request is still marked
        // succeeded and no callback is made.
        if (downloadResult.fromCache) {
            DownloadRequest request = this.request;
            if (request.status != DownloadRequest.STATE_CANCELED) {
                // succeeded
                request.status = DownloadRequest.SUCCESS;
                File cacheFile = FileCache.getCacheFile(request.originalUrl);
                FileDownloadListener fileDownloadListener;
                if (cacheFile != null && cacheFile.exists() && (fileDownloadListener = request.listener) != null) {
                    fileDownloadListener.onDownloadFinished(cacheFile, null);
                }
                request.result = null;
                request.listener = null;
                SceneCallback.queue.requests.remove(request.originalUrl);
            }
            return;
        }
        // The cancelled and failed results return without touching the status, the listener or the
        // queue entry, so the request stays registered under its URL.
        if (downloadResult.cancelled) {
            return;
        }
        DownloadError downloadError = downloadResult.error;
        if (downloadError != null) {
            DownloadRequest request = this.request;
            if (request.status != DownloadRequest.STATE_CANCELED) {
                // failed
                request.status = DownloadRequest.STATE_FAILED;
                FileDownloadListener fileDownloadListener = request.listener;
                if (fileDownloadListener != null) {
                    fileDownloadListener.onDownloadFinished(null, downloadError);
                }
                request.result = null;
                request.listener = null;
                SceneCallback.queue.requests.remove(request.originalUrl);
            }
            return;
        }
        if (downloadResult.failed) {
            return;
        }
        // When no flag is set and there is no error, the listener still gets a failure, with an
        // empty DownloadError whose fields are all false, null or 0.
        DownloadError downloadError2 = new DownloadError();
        DownloadRequest request2 = this.request;
        if (request2.status != DownloadRequest.STATE_CANCELED) {
            // failed
            request2.status = DownloadRequest.STATE_FAILED;
            FileDownloadListener fileDownloadListener2 = request2.listener;
            if (fileDownloadListener2 != null) {
                fileDownloadListener2.onDownloadFinished(null, downloadError2);
            }
            request2.result = null;
            request2.listener = null;
            SceneCallback.queue.requests.remove(request2.originalUrl);
        }
    }
}
