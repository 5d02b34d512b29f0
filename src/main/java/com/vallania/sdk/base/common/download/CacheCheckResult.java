package com.vallania.sdk.base.common.download;

import com.vallania.sdk.base.common.download.model.CacheHeaderModel;

/**
 * Outcome of a cache check of one url. On failure, failureType says why: 1 nothing cached,
 * 2 cached below the target progress, 3 the download failed after retryCount retries, 4 the
 * check itself failed.
 */
public final class CacheCheckResult {
    public static final CacheCheckResult SUCCESS = new CacheCheckResult(true, 0, "", -1);

    public final boolean success;
    public final int failureType;
    public final String failureMessage;
    public final int retryCount;

    public CacheCheckResult(boolean success, int failureType, String failureMessage, int retryCount) {
        this.success = success;
        this.failureType = failureType;
        this.failureMessage = failureMessage;
        this.retryCount = retryCount;
    }

    /** The failure for url, worked out from the header model the check left in the cache map. */
    public static CacheCheckResult failed(String url, int targetProgress) {
        try {
            CacheHeaderModel model = FileCache.getDownloadModel(url);
            if (model == null || model.totalSize <= 0) {
                return new CacheCheckResult(false, 1, "no cache", -1);
            }
            int progress = (int) ((double) model.currentSize / model.totalSize * 100.0);
            return new CacheCheckResult(false, 2, "progress " + progress + " < " + targetProgress, -1);
        } catch (Exception e) {
            return new CacheCheckResult(false, 4, String.valueOf(e), -1);
        }
    }

    @Override
    public String toString() {
        return "CacheCheckResult{success=" + success + ", failureType=" + failureType
                + ", failureMessage='" + failureMessage + "', retryCount=" + retryCount + '}';
    }
}
