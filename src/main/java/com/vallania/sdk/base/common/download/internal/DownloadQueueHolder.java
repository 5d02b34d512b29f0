package com.vallania.sdk.base.common.download.internal;

/**
 * Holds the one download {@link RequestQueue}.
 */
public final class DownloadQueueHolder {
    public static final RequestQueue queue = new RequestQueue();

    private DownloadQueueHolder() {
    }
}
