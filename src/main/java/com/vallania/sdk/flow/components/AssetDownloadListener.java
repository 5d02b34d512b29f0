/*
 * Relays file-download progress and completion for one asset to a shared AssetProgressCallback,
 * tagging each event with the asset type and URL. A missing or absent cache file is turned into a
 * single failure result. Any exception thrown by the callback is logged here and not passed back
 * to the downloader.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

class AssetDownloadListener implements FileDownloadManager.FileDownloadListener
{
    public final AssetProgressCallback callback;
    public final String assetType;
    public final String url;

    public AssetDownloadListener(AssetProgressCallback callback, String assetType, String url)
    {
        super();
        this.callback = callback;
        this.assetType = assetType;
        this.url = url;
    }

    @Override
    public final void onProgress(int progress)
    {
        try
        {
            this.callback.onProgress(progress, this.assetType, this.url);
        }
        catch (Exception e)
        {
        	VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent]  downloadAsset " + "onProgress callback cause Failed: " + e);
        }

    }

    @Override
    public final void onFinished(File cache, String error)
    {
        try
        {
            if (cache != null && cache.exists())
            {
                // Success goes through onAssetFinished, so the shared finished flag drops this
                // report if a progress event has already completed the asset.
                this.callback.onAssetFinished(100, this.assetType, this.url);
            }
            else
            {
                Exception failure = new Exception("download url = " + this.url + "  error = " + error);
                // Only the first of success or failure for this callback reaches the result
                // listener. A failure arriving after an early progress-based completion is
                // silently dropped.
                if (this.callback.finished.compareAndSet(false, true))
                {
                    this.callback.resultListener.onResult(false, this.callback.completeOnProgress, this.url, failure);
                }
            }
        }
        catch (Exception e)
        {
        	VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [AssetDownloadComponent]  downloadAsset " + "onFinished callback cause Failed: " + e);
        }

    }
}
