/*
 * Decides when one downloading asset counts as finished and reports that once to an
 * AssetLatchCallback. AssetDownloadRelayListener forwards download progress into onProgress.
 * Progress below the asset's minimum is ignored, and a non-video asset finishes at once. For a
 * video, onProgress checks whether the partly cached MP4 is already playable. finishAsset and the
 * relay's failure path share the isAssetFinished flag, so each asset yields at most one result.
 * Once canFinishedCallback is cleared, later progress can no longer finish the asset and only the
 * download's completion can.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.Mp4FaststartChecker;

import java.util.concurrent.atomic.AtomicBoolean;

class AssetCompletionCallback implements AssetDownloadComponent.DownloadCallback {
    /**
     * Cleared when a video is not yet playable, so every later progress tick returns early and the
     * asset's result comes from onFinished instead.
     */
    public final AtomicBoolean canFinishedCallback;
    public final AtomicBoolean isAssetFinished;
    public final AssetLatchCallback callback;
    public final int finalMinProcess;
    public final boolean isRequired;

    public AssetCompletionCallback(int minProcess, AtomicBoolean atomicBoolean, AtomicBoolean atomicBoolean2, AssetLatchCallback assetLatchCallback, boolean isRequired) {
        this.finalMinProcess = minProcess;
        this.isAssetFinished = atomicBoolean;
        this.canFinishedCallback = atomicBoolean2;
        this.callback = assetLatchCallback;
        this.isRequired = isRequired;
    }

    public final void onProgress(int progress, String assetType, String url) {

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [AssetDownloadComponent], onProgress, url = "+ url+"   progress = "+progress);
        // Example: with a minimum of 30, a tick of 20 is dropped and a tick of 40 may finish the
        // asset, reporting 40 as its progress.
        if (progress < this.finalMinProcess) return;
        if (this.isAssetFinished.get()) return;
        if (!this.canFinishedCallback.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{
                    "    >> [AssetDownloadComponent], onProgress, can not callback when progressing"});
            return;
        }
        if (TextUtils.equals(assetType, "video")) {
            boolean canPlayVideo;
            try {
                String mimeType = FileCache.getMimeType(url);
                // Only a video/mp4 MIME type, compared case-insensitively, is probed. Any other or
                // empty type, or any exception from the probe, counts as not playable.
                if (!TextUtils.isEmpty(mimeType) && TextUtils.equals(mimeType.toLowerCase(), "video/mp4")) {
                    canPlayVideo = Mp4FaststartChecker.isPlayable(FileCache.getCacheFile(url));
                } else {
                    canPlayVideo = false;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VideoUtils]  canPlayVideo Failed: ", e));
                canPlayVideo = false;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AssetDownloadComponent], onProgress, canPlayVideo = "+ canPlayVideo);
            if (canPlayVideo) {
                finishAsset(progress, assetType, url);

            } else {
                canFinishedCallback.set(false);
                // finish only once the download completes

            }
        } else {
            finishAsset(progress, assetType, url);
        }
    }

    /**
     * The compareAndSet lets only the first caller send the success result, whether that caller is
     * a progress tick or the download's completion.
     */
    public final void finishAsset(int progress, String assetType, String url) {
        if (isAssetFinished.compareAndSet(false, true)) {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AssetDownloadComponent], asset finish , url = "+ url+"   progress = "+progress);
            callback.onResult(true, isRequired, url, progress);
        }
    }
}
