package com.vallania.sdk.base.common.download;

import java.lang.ref.WeakReference;

/**
 * A listener waiting for a download, held strongly or only weakly.
 */
public final class ListenerEntry {
    public final FileDownloadManager.FileDownloadListener listener;
    public final WeakReference<FileDownloadManager.FileDownloadListener> listenerRef;

    public ListenerEntry(FileDownloadManager.FileDownloadListener listener, boolean strong) {
        this.listener = strong ? listener : null;
        this.listenerRef = strong ? null : new WeakReference<>(listener);
    }
}
