/*
 * Adapts FileDownloadManager's listener to one asset's AssetCompletionCallback, adding the asset
 * type and URL that the download events lack. Progress ticks go to onProgress. A completion with
 * an existing file finishes the asset at 100. Any other completion reports a failure unless the
 * asset has already finished. Exceptions thrown by the callbacks are logged here and not passed
 * back to the download manager.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

class AssetDownloadRelayListener implements FileDownloadManager.FileDownloadListener {
        public final String url;
        public final AssetCompletionCallback downloadAssetCallback;
        public final String type;

        public AssetDownloadRelayListener(AssetCompletionCallback assetCompletionCallback, String str, String str2) {
            this.downloadAssetCallback = assetCompletionCallback;
            this.type = str;
            this.url = str2;
        }

        @Override
        public final void onProgress(int progress) {
            try {
                this.downloadAssetCallback.onProgress(progress, this.type, this.url);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  downloadAsset onProgress callback cause Failed: ", e));
            }
        }

        @Override
        public final void onFinished(File file, String msg) {
            try {
                if (file != null && file.exists()) {
                    this.downloadAssetCallback.finishAsset(100, this.type, this.url);
                } else {
                    AssetCompletionCallback downloadAssetCallback4 = this.downloadAssetCallback;
                    // The message holds the URL and the manager's error text. AssetLatchCallback
                    // keeps it only for a required asset, and only if no failure was recorded
                    // first.
                    Exception exception = new Exception("download url = " + this.url + "  error = " + msg);
                    if (downloadAssetCallback4.isAssetFinished.compareAndSet(false, true)) {
                        AssetLatchCallback downloadAssetCallback5 = downloadAssetCallback4.callback;
                        boolean required = downloadAssetCallback4.isRequired;
                        downloadAssetCallback5.onResult(false, required, this.url, exception);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  downloadAsset onFinished callback cause Failed: ", e));
            }
        }
    }
