package com.vallania.sdk.base.common.download;

/**
 * Starts a download off the caller's thread, holding the listener strongly.
 */
public final class AsyncDownloadTask implements Runnable {
    public final String url;
    public final FileDownloadManager.FileDownloadListener listener;

    public AsyncDownloadTask(String url, FileDownloadManager.FileDownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        FileDownloadManager.downloadFile(url, listener);
    }
}
