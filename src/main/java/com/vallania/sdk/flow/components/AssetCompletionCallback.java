/*
 * Turns the progress and completion events of one downloaded asset into a single result on the
 * latch callback. Progress can finish the asset early once it reaches the configured threshold.
 * Zip assets finish only after the completed download is unzipped, and videos only if they pass
 * the playability check. The downloadFinished and canCallbackWhenProgressing flags are created per
 * asset and shared with the relay listener, which can also claim downloadFinished for a failed
 * download. Whichever path claims downloadFinished first reports, and later calls do nothing.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.DownloadCache;
import com.vallania.sdk.base.common.download.UnzipResult;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.VideoPlayerUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-asset download callback. The shared downloadFinished flag ensures one reported outcome per
 * asset, whether that outcome comes from progress, from completion or from a failure.
 */
class AssetCompletionCallback implements AssetDownloadComponent.DownloadCallback {
    /**
     * Threshold for finishing on progress: with 80, progress 79 is ignored and 80 can finish the
     * asset.
     */
    public final int completeProgress;
    /**
     * Only ever set to true in this code, by compareAndSet in finishAsset, in the unzip-failure
     * branch or in the relay's failure path.
     */
    public final AtomicBoolean downloadFinished;
    /**
     * Starts true and only ever turns false, after a video fails the playability check.
     */
    public final AtomicBoolean canCallbackWhenProgressing;
    public final AssetLatchCallback downloadAssetCallback;
    /**
     * Passed unchanged to every onResult; only results flagged true affect the wait in execute.
     */
    public final boolean completeOnProgress;
    /**
     * Config field name that buildException appends to failure messages.
     */
    public final String fieldName;
    public final AssetDownloadComponent component;

    public AssetCompletionCallback(AssetDownloadComponent component, int completeProgress, AtomicBoolean downloadFinished, AtomicBoolean canCallbackWhenProgressing, AssetLatchCallback downloadAssetCallback, boolean completeOnProgress, String fieldName) {
        this.component = component;
        this.completeProgress = completeProgress;
        this.downloadFinished = downloadFinished;
        this.canCallbackWhenProgressing = canCallbackWhenProgressing;
        this.downloadAssetCallback = downloadAssetCallback;
        this.completeOnProgress = completeOnProgress;
        this.fieldName = fieldName;
    }

    public final void onProgress(int progress, String type, String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, url = " + url + "   progress = " + progress);
        // Progress below minProgress is ignored, as is any progress after the asset has finished.
        if (progress < this.completeProgress || this.downloadFinished.get()) {
            return;
        }

        // Once a video fails the playability check, progress no longer finishes it; only the
        // completed download can.
        if (!this.canCallbackWhenProgressing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, can not callback when progressing");
        } else if (!TextUtils.equals(type, "zip")) {
            if (TextUtils.equals(type, "video")) {
                // When events arrive one at a time, this check runs at most once per asset:
                // passing finishes it, and failing turns off finishing on progress.
                boolean canPlayVideo = VideoPlayerUtils.canPlayVideo(url);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, canPlayVideo = " + canPlayVideo);
                if (canPlayVideo) {
                    // Reports the actual progress value, for example 85, rather than 100.
                    finishAsset(progress, type, url);
                } else {
                    this.canCallbackWhenProgressing.set(false);
                }
            } else {
                finishAsset(progress, type, url);
            }
        }
    }

    public final void onDownloadFinished(String type, String url, String assetPath) {
        if (TextUtils.equals(type, "zip")) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip download success, start unzip, url = " + url + "   assetPath = " + assetPath);
            // 已经 finish 时不再解压和回调
            if (this.downloadFinished.get()) {
                return;
            }

            // Unzips on the callback's thread before success is reported. An unzip failure is
            // reported once, through the shared flag.
            UnzipResult unzipResult = DownloadCache.instance.unzip(new File(assetPath), url);
            // Success goes through finishAsset, so only one report is made even if another path
            // claimed the flag during the unzip.
            if (unzipResult.success) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip success after download, url = " + url + "   dir = " + unzipResult.dir);
                finishAsset(100, type, url);
            } else if (this.downloadFinished.compareAndSet(false, true)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip failed after download, url = " + url
                        + "   errorCode = " + unzipResult.errorCode
                        + "   errorMessage = " + unzipResult.errorMessage);
                this.downloadAssetCallback.onResult(false, this.completeOnProgress, url,
                        AssetDownloadComponent.buildException("unzip failed, url = " + url
                                + ", errorCode = " + unzipResult.errorCode
                                + ", errorMessage = " + unzipResult.errorMessage, this.fieldName, null));
            }
        } else {
            // Reports 100 on completion, unless progress has already finished the asset, in which
            // case finishAsset does nothing.
            finishAsset(100, type, url);
        }
    }

    /**
     * The first caller to flip the flag reports. Later calls from any thread do nothing. Progress
     * is boxed because onResult takes a Serializable.
     */
    public final void finishAsset(int progress, String type, String url) {
        if (this.downloadFinished.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], asset finish , url = " + url + "   progress = " + progress);
            this.downloadAssetCallback.onResult(true, this.completeOnProgress, url, Integer.valueOf(progress));
        }
    }
}
