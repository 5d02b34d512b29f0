/*
 * Forwards FileDownloadManager events for one asset to its AssetCompletionCallback. Progress is
 * passed through with the asset type and URL. A finish without a usable file is reported straight
 * to the latch callback as a failure, and a finish with a file goes to onDownloadFinished with its
 * path. Exceptions from the callbacks are logged and not rethrown to the download manager.
 */
package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

class AssetDownloadRelayListener implements FileDownloadManager.FileDownloadListener {
    public final AssetCompletionCallback assetCallback;
    public final String assetType;
    public final String request;

    public AssetDownloadRelayListener(AssetCompletionCallback assetCallback, String assetType, String request) {
        this.assetCallback = assetCallback;
        this.assetType = assetType;
        this.request = request;
    }

    @Override
    public final void onProgress(int progress) {
        try {
            this.assetCallback.onProgress(progress, this.assetType, this.request);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  downloadAsset onProgress callback cause Failed: ", e));
        }
    }

    @Override
    public final void onFinished(File file, String errorMessage) {
        try {
            // A null file or one missing from disk both count as a failed download; errorMessage
            // comes from the download manager.
            if (file == null || !file.exists()) {
                AssetCompletionCallback assetCallback = this.assetCallback;
                String request = this.request;
                Exception exception = new Exception("download url = " + this.request + "  error = " + errorMessage);
                // compareAndSet on the shared downloadFinished flag makes sure this failure is
                // reported at most once for the download.
                if (assetCallback.downloadFinished.compareAndSet(false, true)) {
                    assetCallback.downloadAssetCallback.onResult(false, assetCallback.completeOnProgress, request,
                            AssetDownloadComponent.buildException(exception.getMessage(), assetCallback.fieldName, exception));
                }
                return;
            }

            // The file's path is passed on; handling a completed file is left to
            // onDownloadFinished.
            this.assetCallback.onDownloadFinished(this.assetType, this.request, file.getPath());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  downloadAsset onFinished callback cause Failed: ", e));
        }
    }
}
