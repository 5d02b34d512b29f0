/*
 * Turns one asset result into actions on the component's DownloadLatch so a waiting thread can
 * move on. A success counts the latch down once. A failure records the first exception and drains
 * the latch. Results whose completeOnProgress is false are only logged.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadLatch;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

class AssetResultCallback implements AssetDownloadComponent.DownloadAssetCallback {
	/**
	 * Holds the first failure exception. The compareAndSet(null, …) below keeps an earlier error
	 * rather than overwriting it.
	 */
	public final AtomicReference errorRef;
	public final AssetDownloadComponent component;

    public AssetResultCallback(AssetDownloadComponent component, AtomicReference reference) {
        this.component = component;
        errorRef = reference;
    }

    public final void onResult(boolean isSuccess, boolean completeOnProgress,String url, Serializable message) {
      VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent] onResult : " +isSuccess + "  completeOnProgress = " +completeOnProgress
          +"  url = " +url);
        if (!completeOnProgress) {
            return;
        }
        try {
            if (isSuccess) {
                DownloadLatch latch = this.component.downloadLatch;
                // On a cancelled latch a success is ignored, because a failure has already
                // released the waiter.
                if (latch != null && !latch.cancelled) {
                    latch.latch.countDown();
                    return;
                }
                return;
            }
            // A non-Exception failure message leaves errorRef unchanged, but the latch is still
            // cancelled and drained.
            if (message instanceof Exception) {
                errorRef.compareAndSet(null, (Exception) message);
            }
            DownloadLatch latch2 = this.component.downloadLatch;
            if (latch2 != null) {
                // The latch is marked cancelled before draining. The loop counts down to zero, for
                // example three calls for a count of 3, which releases any await immediately.
                latch2.cancelled = true;
                while (latch2.latch.getCount() > 0) {
                    latch2.latch.countDown();
                }
            }
        } catch (Exception e) {
             VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent]  downloadExpRef " + "onResult Failed: " + e);
        }
    }
}
