package com.vallania.sdk.base.common.download.internal;

/**
 * The download {@link RequestQueue} under the name the ad flow config loader reads.
 */
public final class DownloadManagerHolder {
    public static final RequestQueue INSTANCE = DownloadQueueHolder.queue;

    private DownloadManagerHolder() {
    }
}
