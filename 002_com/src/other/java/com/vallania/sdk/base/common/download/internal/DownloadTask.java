/*
 * Runs one DownloadRequest on a worker thread: it marks the request running, fetches through
 * ResponseFetcher, then maps the DownloadResult onto the request. On a cache hit it finishes the
 * request and passes the cached file to the listener, unless the request was cancelled in the
 * meantime. Otherwise a cancelled result returns with no callback. Errors go through request.fail,
 * which notifies the listener and removes the URL from the shared queue.
 */
package com.vallania.sdk.base.common.download.internal;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.listener.DownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.download.model.DownloadResult;
import com.vallania.sdk.base.common.download.request.DownloadRequest;

import java.io.File;

/**
 * DownloadTask
 *
 * DownloadTask 负责管理下载对象的生命周期与状态更新。它会在 request 中设置状态为 1，
 * 通过 ResponseFetcher 获取结果，随后根据缓存命中、取消、错误或成功结果分别分支处理。
 * 状态为已取消(4)时跳过回调；成功时复用缓存文件并回调监听器。
 */
public final class DownloadTask implements Runnable {

    public final DownloadRequest request;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            request.status = DownloadRequest.RUNNING;
            DownloadResult result = new ResponseFetcher(request).fetch();
            if (result.cacheHit) {
                // 4: 已取消
                if (request.status == DownloadRequest.STATE_CANCELED) {
                    return;
                }

                // 3: 成功
                request.status = DownloadRequest.SUCCESS;
                {
                    // The file is looked up again by originalUrl, not taken from the result. If
                    // that file is gone, the listener gets no call, but finish still runs.
                    File cached = FileCache.getCacheFile(request.originalUrl);
                    if (cached != null && cached.exists()) {
                        DownloadListener listener = request.listener;
                        if (listener != null) {
                            listener.onResult(cached, null);
                        }
                    }
                }
                request.finish();
            } else {
                if (result.cancelled) {
                    return;
                }
                // Checks run in priority order: the fetcher's own error comes before the
                // file-error flag, which comes before a plain unsuccessful result.
                DownloadError error = result.error;
                if (error != null) {
                    request.fail(error);
                    return;
                }
                if (result.hasFileError) {
                    request.fail(new DownloadError("file_error"));
                    return;
                }
                if (!result.success) {
                    request.fail(new DownloadError("other_error"));
                }
            }

        } catch (Exception e) {
            // Any exception from the fetch or from the listener becomes exception_error. fail
            // ignores it if the status is already 4.
            request.fail(new DownloadError("exception_error"));
        }
    }

}
