/*
 * Adapts FileDownloadManager events for one asset URL to that asset's
 * AssetDownloadProgressCallback. It passes the asset type and URL along with each event and logs,
 * instead of propagating, anything the callback throws.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

class AssetDownloadFileListener implements FileDownloadManager.FileDownloadListener {

    public final AssetDownloadProgressCallback callback;
    public final String assetType;
    public final String url;

    public AssetDownloadFileListener(AssetDownloadProgressCallback callback, String assetType, String url) {
        this.callback = callback;
        this.assetType = assetType;
        this.url = url;
    }

    @Override
    public final void onProgress(int progress) {
        try {
            callback.onProgress(progress, assetType, url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadAsset onProgress callback cause Failed: " + e);
        }
    }

    @Override
    public final void onFinished(File file, DownloadError error) {
        try {
            // A download counts as successful only when a file is returned and still exists on
            // disk; anything else is a failure.
            if (file != null && file.exists()) {
                callback.onDownloadSuccess(assetType, url, file.getPath());
            } else {
                // A missing error is replaced with a generic one, so the failure path always has a
                // detail.
                callback.onDownloadFailed(assetType, url, error == null
                        ? DownloadError.exception("download failed without error detail") : error);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadAsset onFinished callback cause Failed: " + e);
        }
    }
}
