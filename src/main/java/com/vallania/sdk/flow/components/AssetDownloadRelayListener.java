package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

/**
 * Adapts FileDownloadManager callbacks to the asset callback. Exceptions from the callbacks are
 * logged rather than thrown back into the downloader.
 */
class AssetDownloadRelayListener implements FileDownloadManager.FileDownloadListener {
    public final AssetCompletionCallback val$assetCallback;
    public final String val$assetType;
    public final String val$request;

    public AssetDownloadRelayListener(AssetCompletionCallback assetCallback, String assetType, String request) {
        this.val$assetCallback = assetCallback;
        this.val$assetType = assetType;
        this.val$request = request;
    }

    @Override
    public final void onProgress(int progress) {
        try {
            this.val$assetCallback.onProgress(progress, this.val$assetType, this.val$request);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  downloadAsset onProgress callback cause Failed: ", e));
        }
    }

    @Override
    public final void onFinished(File file, String errorMessage) {
        try {
            // A null or missing file counts as a failure, reported only if the asset has not
            // already finished. A success already sent on progress is not reversed.
            if (file == null || !file.exists()) {
                AssetCompletionCallback assetCallback = this.val$assetCallback;
                String request = this.val$request;
                Exception exception = new Exception("download url = " + this.val$request + "  error = " + errorMessage);
                if (assetCallback.val$downloadFinished.compareAndSet(false, true)) {
                    assetCallback.val$downloadAssetCallback.onResult(false, assetCallback.val$completeOnProgress, request,
                            AssetDownloadComponent.buildException(exception.getMessage(), assetCallback.val$fieldName, exception));
                }
                return;
            }

            this.val$assetCallback.onDownloadFinished(this.val$assetType, this.val$request, file.getPath());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  downloadAsset onFinished callback cause Failed: ", e));
        }
    }
}
