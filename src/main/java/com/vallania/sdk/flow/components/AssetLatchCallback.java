/*
 * Collects per-asset results for AssetDownloadComponent and drives its latch. Results for assets
 * that are not awaited are only logged. An awaited success counts the latch down once, or is held
 * in earlySuccessCount if execute has not created the latch yet. An awaited failure records the
 * first error, its URL and its message, then releases the whole latch so execute stops waiting.
 * Latch access is synchronized on the component, the same lock execute holds while creating the
 * latch.
 */
package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.CountLatch;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

class AssetLatchCallback implements AssetDownloadComponent.DownloadAssetCallback {
    public final AtomicReference firstError;
    public final AtomicReference failedUrl;
    public final AtomicReference failedErrorMessage;
    public final AssetDownloadComponent component;

    public AssetLatchCallback(AssetDownloadComponent component, AtomicReference firstError, AtomicReference failedUrl, AtomicReference failedErrorMessage) {
        this.component = component;
        this.firstError = firstError;
        this.failedUrl = failedUrl;
        this.failedErrorMessage = failedErrorMessage;
    }

    public final void onResult(boolean isSuccess, boolean completeOnProgress, String url, Serializable serializable) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] onResult : " + isSuccess + "  completeOnProgress = " + completeOnProgress + "  url = " + url);
        VallaniaLog.logDuration(37);
        // Skipped, cached and other non-awaited assets never touch the latch or the error
        // references, so they cannot fail the component.
        if (!completeOnProgress) {
            return;
        }

        try {
            if (isSuccess) {
                // Before execute creates the latch, the success is held for it to apply.
                synchronized (this.component) {
                    CountLatch latch = this.component.downloadLatch;
                    if (latch == null) {
                        this.component.earlySuccessCount++;
                    } else if (!latch.released) {
                        // After released is set by a failure or by execute's finally block, late
                        // successes are ignored, so no count-down happens on a drained latch.
                        latch.countDownLatch.countDown();
                    }
                }
            } else {
                if (serializable instanceof Exception) {
                    Exception ex = (Exception) serializable;
                    // Only the first failure is kept; later failures still release the latch but
                    // do not overwrite the URL or message.
                    if (firstError.compareAndSet(null, ex)) {
                        failedUrl.set(url);
                        failedErrorMessage.set(ex.getMessage());
                    }
                }
                synchronized (this.component) {
                    // If the latch does not exist yet, execute sees firstError right after
                    // creating it and releases it there.
                    CountLatch latch = this.component.downloadLatch;
                    if (latch != null) {
                        latch.released = true;
                        // Counting down to zero, not just by one, lets execute's await return at
                        // once on the first failure.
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
