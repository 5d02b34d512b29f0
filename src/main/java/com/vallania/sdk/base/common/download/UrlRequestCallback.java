package com.vallania.sdk.base.common.download;

import java.util.List;

/**
 * Passes the download progress of a url to the listeners waiting for it.
 */
public final class UrlRequestCallback {
    public final String url;

    public UrlRequestCallback(String url) {
        this.url = url;
    }

    public void onProgress(int progress) {
        List entries = (List) FileDownloadManager.pendingListeners.get(url);
        if (entries == null) {
            return;
        }
        synchronized (FileDownloadManager.pendingListeners) {
            for (Object entry : entries) {
                FileDownloadManager.callbackProgressListener((ListenerEntry) entry, progress);
            }
        }
    }
}
