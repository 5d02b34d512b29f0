/*
 * Collects per-asset results for AssetDownloadComponent and turns them into latch activity.
 * Results for assets that are not required are only logged. A required success counts the
 * component's DownloadSync latch down, or is held in earlySuccessCount while no latch exists yet.
 * A required failure records the first exception in the shared reference and drains the latch so
 * start stops waiting. The component itself is the lock, the same one start holds while creating
 * the latch.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadSync;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

class AssetLatchCallback implements AssetDownloadComponent.DownloadAssetCallback {
    public final AtomicReference downloadExpRef;
    public final AssetDownloadComponent component;

    public AssetLatchCallback(AssetDownloadComponent component, AtomicReference atomicReference) {
        this.component = component;
        this.downloadExpRef = atomicReference;
    }

    /**
     * The last argument is the progress as a boxed Integer on success, or the Exception on
     * failure; only an Exception is ever stored. Example: finishAsset passes 40 after a tick at
     * 40.
     */
    public final void onResult(boolean success,  boolean required , String s, Serializable serializable) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] onResult : "+success+
                "  completeOnProgress = "+required+"  url = "+s
               );
        VallaniaLog.logDuration(37);
        if (!required) {
            return;
        }
        if (success){
            try {
                synchronized (this.component) {
                    DownloadSync sync = this.component.downloadSync;
                    // Before start creates the latch, the success is held for it to apply.
                    if (sync == null) {
                        this.component.earlySuccessCount++;
                        return;
                    }
                    // Once cancelled, the latch is already at zero and the outcome is failure, so
                    // further successes are ignored.
                    if (!sync.cancelled) {
                        sync.latch.countDown();
                        return;
                    }
                }
                return ;
            } catch (Exception downloadExpRefExp) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  downloadExpRef onResult Failed: ", downloadExpRefExp));
                return;
            }
        }else {
            try {
                if (serializable instanceof Exception) {
                    // compareAndSet keeps the first failure; later failures leave the reference
                    // unchanged.
                    this.downloadExpRef.compareAndSet(null, (Exception) serializable);
                }
                synchronized (this.component) {
                    DownloadSync sync = this.component.downloadSync;
                    // With no latch yet, the recorded exception is enough, because start checks it
                    // right after creating the latch and drains it.
                    if (sync != null) {
                        sync.cancelled = true;
                        while (sync.latch.getCount() > 0) {
                            sync.latch.countDown();
                        }
                    }
                }
            } catch (Exception downloadExpRefExp) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  downloadExpRef onResult Failed: ", downloadExpRefExp));
            }
        }

    }
}
