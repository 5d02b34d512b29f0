/*
 * Listener bound to one URL that reports a finished download to FileDownloadManager. An existing
 * cache file counts as success; anything else counts as failure and carries the error's text. In
 * both cases the URL is then dropped from the in-progress set and its lock is released.
 */
package com.vallania.sdk.base.common.download;

import com.vallania.sdk.base.common.download.listener.FileDownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

public final class UrlDownloadListener implements FileDownloadListener {
    public final String url;

    public UrlDownloadListener(String url) {
        this.url = url;
    }

    @Override
    public final void onDownloadFinished(File cacheFile, DownloadError error) {
        if (cacheFile != null && cacheFile.exists()) {
            FileDownloadManager.callbackPendingTaskFinished(url, cacheFile, "");
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile, url = " + url + "  success");
        } else {
            FileDownloadManager.callbackPendingTaskFinished(url, null, error.toString());
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile, url = " + url + "  failed, error = " + error);
        }
        // Cleanup runs on both branches, so a later request for the same URL is not treated as
        // already downloading.
        FileDownloadManager.downloadingUrls.remove(url);
        FileDownloadManager.removeLock(url);
    }
}
