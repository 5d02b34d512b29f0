package com.vallania.sdk.base.common.download.internal.core;

import com.vallania.sdk.base.common.download.internal.DownloadQueueHolder;

import java.util.Map;

/**
 * The download requests in flight by origin url (the download queue's map).
 */
public final class DownloadRequestCache {
    public static final Map<String, Object> requests = DownloadQueueHolder.queue.requests;

    private DownloadRequestCache() {
    }
}
