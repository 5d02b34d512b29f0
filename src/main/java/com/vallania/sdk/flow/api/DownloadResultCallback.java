/*
 * Adapts a file download listener to an ApiResultCallback for StorageApiProvider's downloadFile
 * method.
 */
package com.vallania.sdk.flow.api;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

class DownloadResultCallback implements FileDownloadManager.FileDownloadListener {
    public final ApiResultCallback callback;

    public DownloadResultCallback(ApiResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Success requires a non-null file that exists on disk. Otherwise errorMsg is wrapped in a new
     * Exception, so a null file with message m delivers Exception(m). Exceptions thrown by the
     * callback itself are logged here.
     */
    public final void onFinished(File file, String errorMsg) {
        try {
            if (file != null && file.exists()) {
                this.callback.onResult(file);
            } else {
                this.callback.onResult(new Exception(errorMsg));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [StorageApiProvider] downloadFile call back onFinished failed: ", e));
        }
    }
}
