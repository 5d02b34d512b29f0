package com.vallania.sdk.base.common.download;

/**
 * Starts a download off the caller's thread, holding the listener only weakly.
 */
public final class WeakAsyncDownloadTask implements Runnable {
    public final String url;
    public final FileDownloadManager.FileDownloadListener listener;

    public WeakAsyncDownloadTask(String url, FileDownloadManager.FileDownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        FileDownloadManager.downloadFileWithWeak(url, listener);
    }
}
