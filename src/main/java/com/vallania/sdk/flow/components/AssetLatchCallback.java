package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.CountLatch;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Collects asset results for execute. Results of assets without completeOnProgress are only
 * logged. A success counts the latch down once; a failure drains the latch so the wait ends at
 * once.
 */
class AssetLatchCallback implements AssetDownloadComponent.DownloadAssetCallback {
    public final AtomicReference val$firstError;
    public final AtomicReference val$failedUrl;
    public final AtomicReference val$failedErrorMessage;
    public final AssetDownloadComponent this$0;

    public AssetLatchCallback(AssetDownloadComponent this$0, AtomicReference firstError, AtomicReference failedUrl, AtomicReference failedErrorMessage) {
        this.this$0 = this$0;
        val$firstError = firstError;
        val$failedUrl = failedUrl;
        val$failedErrorMessage = failedErrorMessage;
    }

    /**
     * serializable carries an Integer progress on success and an Exception on failure. A failure
     * carrying anything else records no error.
     */
    public final void onResult(boolean isSuccess, boolean completeOnProgress, String url, Serializable serializable) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] onResult : " + isSuccess + "  completeOnProgress = " + completeOnProgress + "  url = " + url);
        VallaniaLog.logDuration(37);
        if (!completeOnProgress) {
            return;
        }

        try {
            if (isSuccess) {
                // Before execute creates the latch, the success is held for it to apply.
                synchronized (this.this$0) {
                    CountLatch latch = this.this$0.downloadLatch;
                    if (latch == null) {
                        this.this$0.earlySuccessCount++;
                    } else if (!latch.released) {
                        latch.countDownLatch.countDown();
                    }
                }
            } else {
                if (serializable instanceof Exception) {
                    Exception ex = (Exception) serializable;
                    // Only the first failure keeps its URL and message, but later failures still
                    // drain the latch.
                    if (val$firstError.compareAndSet(null, ex)) {
                        val$failedUrl.set(url);
                        val$failedErrorMessage.set(ex.getMessage());
                    }
                }
                synchronized (this.this$0) {
                    CountLatch latch = this.this$0.downloadLatch;
                    if (latch != null) {
                        latch.released = true;
                        while (latch.countDownLatch.getCount() > 0) {
                            latch.countDownLatch.countDown();
                        }
                    }
                }
            }
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  downloadExpRef onResult Failed: ", e2));
        }
    }
}
