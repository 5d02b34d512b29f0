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
    public final int val$completeProgress;
    public final AtomicBoolean val$downloadFinished;
    public final AtomicBoolean val$canCallbackWhenProgressing;
    public final AssetLatchCallback val$downloadAssetCallback;
    public final boolean val$completeOnProgress;
    public final String val$fieldName;
    public final AssetDownloadComponent this$0;

    public AssetCompletionCallback(AssetDownloadComponent this$0, int completeProgress, AtomicBoolean downloadFinished, AtomicBoolean canCallbackWhenProgressing, AssetLatchCallback downloadAssetCallback, boolean completeOnProgress, String fieldName) {
        this.this$0 = this$0;
        this.val$completeProgress = completeProgress;
        this.val$downloadFinished = downloadFinished;
        this.val$canCallbackWhenProgressing = canCallbackWhenProgressing;
        this.val$downloadAssetCallback = downloadAssetCallback;
        this.val$completeOnProgress = completeOnProgress;
        this.val$fieldName = fieldName;
    }

    public final void onProgress(int progress, String type, String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, url = " + url + "   progress = " + progress);
        // Progress below minProgress is ignored, as is any progress after the asset has finished.
        if (progress < this.val$completeProgress || this.val$downloadFinished.get()) {
            return;
        }

        // Once a video fails the playability check, progress no longer finishes it; only the
        // completed download can.
        if (!this.val$canCallbackWhenProgressing.get()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, can not callback when progressing");
        } else if (!TextUtils.equals(type, "zip")) {
            if (TextUtils.equals(type, "video")) {
                boolean canPlayVideo = VideoPlayerUtils.canPlayVideo(url);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, canPlayVideo = " + canPlayVideo);
                if (canPlayVideo) {
                    finishAsset(progress, type, url);
                } else {
                    this.val$canCallbackWhenProgressing.set(false);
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
            if (this.val$downloadFinished.get()) {
                return;
            }

            // Unzips on the callback's thread before success is reported. An unzip failure is
            // reported once, through the shared flag.
            UnzipResult unzipResult = DownloadCache.instance.unzip(new File(assetPath), url);
            if (unzipResult.success) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip success after download, url = " + url + "   dir = " + unzipResult.dir);
                finishAsset(100, type, url);
            } else if (this.val$downloadFinished.compareAndSet(false, true)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip failed after download, url = " + url
                        + "   errorCode = " + unzipResult.errorCode
                        + "   errorMessage = " + unzipResult.errorMessage);
                this.val$downloadAssetCallback.onResult(false, this.val$completeOnProgress, url,
                        AssetDownloadComponent.buildException("unzip failed, url = " + url
                                + ", errorCode = " + unzipResult.errorCode
                                + ", errorMessage = " + unzipResult.errorMessage, this.val$fieldName, null));
            }
        } else {
            // Reports 100 on completion, unless progress has already finished the asset, in which
            // case finishAsset does nothing.
            finishAsset(100, type, url);
        }
    }

    public final void finishAsset(int progress, String type, String url) {
        if (this.val$downloadFinished.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], asset finish , url = " + url + "   progress = " + progress);
            this.val$downloadAssetCallback.onResult(true, this.val$completeOnProgress, url, Integer.valueOf(progress));
        }
    }
}
