/*
 * Runs one DownloadRequest on an executor thread. It marks the request running, lets RequestWorker
 * do the transfer, and turns the DownloadResult into a listener callback and a final state. Any
 * Throwable becomes a failure.
 */
package com.vallania.sdk.base.common.download.internal;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.download.model.DownloadResult;
import com.vallania.sdk.base.common.download.request.DownloadRequest;

import java.io.File;

public final class DownloadTask implements Runnable {
    public final DownloadRequest request;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            request.state = DownloadRequest.RUNNING;

            DownloadResult result = new RequestWorker(request).execute();
            if (result.success) {
                // A cancel that arrives during the transfer wins: there is then no success state,
                // callback or finish.
                if (request.getState() != DownloadRequest.STATE_CANCELED) {
                    request.state = DownloadRequest.SUCCESS;
                    File file = FileCache.getCacheFile(request.originUrl);
                    // The listener hears of success only if the cached file exists.
                    if (file != null && file.exists()) {
                        if (request.listener != null) {
                            request.listener.onComplete(file, null);
                        }
                    }
                    request.finish();
                }
                return;
            }

            // A paused result leaves the request as it is, and a cancelled result with no error is
            // not reported as a failure.
            if (!result.paused) {
                if (result.error != null) {
                    request.fail(result.error);
                } else if (!result.cancelled) {
                    request.fail(DownloadError.exception("unknown download failure, successful=" + result.success
                            + ", paused=" + result.paused + ", cancelled=" + result.cancelled + ", error=" + result.error));
                }
            }
        } catch (Throwable e) {
            request.fail(DownloadError.exception(e));
        }
    }
}
