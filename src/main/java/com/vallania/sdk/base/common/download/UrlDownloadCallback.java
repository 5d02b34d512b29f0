/*
 * Receives the result of one URL's download, hands it to the listeners queued for that URL in
 * FileDownloadManager, and then clears the URL's in-flight and lock state.
 */
package com.vallania.sdk.base.common.download;

import com.vallania.sdk.base.common.download.listener.DownloadResultListener;
import com.vallania.sdk.base.common.download.model.DownloadError;

import java.io.File;

public final class UrlDownloadCallback implements DownloadResultListener {

    public final String url;

    public UrlDownloadCallback(String url) {
        this.url = url;
    }

    @Override
    public final void onDownloadResult(File cacheFile, DownloadError downloadError) {
        // Success needs an existing file and passes an empty error string. Otherwise the listeners
        // get a null file and the text of downloadError.
        if (cacheFile != null && cacheFile.exists()) {
            FileDownloadManager.callbackPendingTaskFinished(this.url, cacheFile, "");
            FileDownloadManager.log("downloadFile, url = " + this.url + "  success");
        } else {
            FileDownloadManager.callbackPendingTaskFinished(this.url, null, downloadError.toString());
            FileDownloadManager.log("downloadFile, url = " + this.url + "  failed, error = " + downloadError);
        }
        // Cleared only after every queued listener has returned, so a later request for this url
        // starts a new download.
        FileDownloadManager.downloadingUrls.remove(this.url);
        FileDownloadManager.removeLock(this.url);
    }
}
