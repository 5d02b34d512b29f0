/*
 * Turns a download completion into one ApiResultCallback result: a usable file is passed on as-is,
 * and a missing one becomes an Exception carrying the manager's message.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;

class DownloadFileListener implements FileDownloadManager.FileDownloadListener {
    public final ApiResultCallback callback;

    public DownloadFileListener(ApiResultCallback apiResultCallback) {
        this.callback = apiResultCallback;
    }

    @Override
    public final void onFinished(File file, String msg) {
        try {
            // A null file and a path absent on disk both count as failure, so msg is all the
            // caller learns.
            if (file == null || !file.exists()) {
                this.callback.onResult(new Exception(msg));
            } else {
                this.callback.onResult(file);
            }
        } catch (Exception e) {
            // Anything the callback throws is logged here instead of propagating into the download
            // manager.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [StorageApiProvider] downloadFile call back onFinished failed: ", e));
        }
    }
}
