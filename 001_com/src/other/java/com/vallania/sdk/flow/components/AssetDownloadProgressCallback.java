/*
 * Tracks one asset download and turns its progress, completion and failure events into a single
 * outcome on the component's DownloadAssetCallback. Each report first sets the shared finished
 * flag with compareAndSet, so at most one result is sent per asset even when progress and
 * completion race. Progress can finish an asset early once it reaches the configured threshold.
 * Zips are excluded because they must be unzipped first, and videos must first pass a playability
 * check. Completed zips are unzipped before their outcome is reported.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.UnzipResult;
import com.vallania.sdk.base.common.download.ZipUtils;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.VideoUtils;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.model.ComponentError;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

class AssetDownloadProgressCallback implements AssetDownloadComponent.DownloadCallback {

    public final AssetDownloadComponent component;
    public final AssetType field;
    /**
     * Progress value from the asset config at which the asset may be reported finished before the
     * download ends.
     */
    public final int progressThreshold;
    /**
     * Whether this asset gates the component; passed through unchanged with each outcome.
     */
    public final boolean completeOnProgress;
    /**
     * Starts true. It turns false after a video fails the playability check, and from then on
     * progress events no longer finish the asset, which waits for the full download.
     */
    public final AtomicBoolean playable;
    /**
     * Set once an outcome has been reported; later events for this asset report nothing.
     */
    public final AtomicBoolean finished;
    public final AssetDownloadComponent.DownloadAssetCallback resultCallback;

    public AssetDownloadProgressCallback(AssetDownloadComponent component, int progressThreshold, AtomicBoolean finished, AtomicBoolean playable, AssetDownloadComponent.DownloadAssetCallback resultCallback, boolean completeOnProgress, AssetType field) {
        this.component = component;
        this.progressThreshold = progressThreshold;
        this.finished = finished;
        this.playable = playable;
        this.resultCallback = resultCallback;
        this.completeOnProgress = completeOnProgress;
        this.field = field;
    }


    /**
     * Example: with a threshold of 30, an image at progress 30 is reported as successful at once.
     * Its later completion or failure is dropped because finished is already set.
     */
    public final void onProgress(int progress, String fieldType, String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, url = " + url + "   " + "progress = " + progress);
        if (progress >= progressThreshold) {
            if (!finished.get()) {
                if (!playable.get()) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, can not callback when progressing");
                    return;
                }
                // Zips never finish on progress because their contents exist only after unzipping.
                if (TextUtils.equals(fieldType, "zip")) {
                    return;
                }
                if (TextUtils.equals(fieldType, "video")) {
                    // The video is checked by URL. A playable one finishes now; otherwise playable
                    // turns false, so later progress events return before this check.
                    boolean canPlayVideo = VideoUtils.canPlayVideo(url);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], onProgress, " + "canPlayVideo = " + canPlayVideo);
                    if (canPlayVideo) {
                        onAssetFinished(progress, fieldType, url);
                        return;
                    }
                    playable.set(false);
                    return;
                }
                onAssetFinished(progress, fieldType, url);
            }
        }
    }

    /**
     * Zips are unzipped before success is reported, and an unzip failure is reported as
     * LOAD_FAILED_INTERNAL_ERROR with the unzip error code and message. Other types finish at
     * progress 100.
     */
    public final void onDownloadSuccess(String fieldType, String url, String fileName) {
        if (TextUtils.equals(fieldType, "zip")) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip download success, start unzip, url = " + url + "   assetPath = " + fileName);
            // An asset that has already finished skips the unzip entirely.
            if (!finished.get()) {
                UnzipResult uncompressResult = ZipUtils.INSTANCE.unzip(url, new File(fileName));
                if (uncompressResult.success) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip success after download, url = " + url + "   dir = " + uncompressResult.dir);
                    onAssetFinished(100, fieldType, url);
                } else if (finished.compareAndSet(false, true)) {
                    String errorCode;
                    try {
                        errorCode = uncompressResult.errorCode;
                    } catch (Throwable t) {
                        errorCode = "UNZIP_FAILED";
                    }
                    String errorMessage;
                    try {
                        errorMessage = uncompressResult.errorMessage;
                    } catch (Throwable t) {
                        errorMessage = DownloadError.exception(t).getMessage();
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip failed after download, url = " + url + "   errorCode = " + errorCode + "   errorMessage = " + errorMessage);
                    resultCallback.onResult(false, completeOnProgress, url,
                            AssetDownloadResult.fromConfig(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                                    "AssetDownload unzip failed, errorCode=" + errorCode + ", errorMessage=" + errorMessage,
                                    field, url));
                }
            }
            return;
        }
        onAssetFinished(100, fieldType, url);
    }

    public final void onDownloadFailed(String fieldType, String url, DownloadError error) {
        // Maps the download error reason to a component error code; a missing error or reason
        // becomes LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION. Nothing is reported if the asset has
        // already finished, for example early on progress.
        if (finished.compareAndSet(false, true)) {
            String path = url;
            AssetDownloadResult result;
            if (error != null && error.getReason() != null) {
                int errorCode;
                switch (error.getReason()) {
                    case CONNECTION:
                        errorCode = ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_CONNECTION;
                        break;
                    case SERVER:
                        errorCode = ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_SERVER;
                        break;
                    case FILE:
                        errorCode = ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_FILE;
                        break;
                    default:
                        errorCode = ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION;
                        break;
                }
                result = AssetDownloadResult.fromConfig(errorCode, error.getMessage(), field, path);
            } else {
                result = AssetDownloadResult.fromConfig(ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION,
                        "download failed without error detail", field, path);
            }
            resultCallback.onResult(false, completeOnProgress, path, result);
        }
    }

    /**
     * Reports success once, whichever of the progress or completion paths arrives first.
     */
    public final void onAssetFinished(int progress, String fieldType, String url) {
        if (finished.compareAndSet(false, true)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], asset finish , url = " + url + "   " + "progress = " + progress);
            resultCallback.onResult(true, completeOnProgress, url, null);
        }
    }
}
