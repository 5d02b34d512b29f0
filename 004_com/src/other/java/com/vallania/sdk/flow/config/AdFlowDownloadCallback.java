/*
 * Turns the result of a DownloadRequest into the ad flow install step. A valid downloaded file
 * goes to AdFlowFileManager.installDownloadedFile, and anything else is reported to the listener
 * as a failure that carries the download error.
 */
package com.vallania.sdk.flow.config;

import com.vallania.sdk.base.common.download.listener.DownloadCallback;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;

import java.io.File;

public final class AdFlowDownloadCallback implements DownloadCallback {
    public final AdFlowFileManager manager;
    public final AdFlowDownloadListener callback;

    public AdFlowDownloadCallback(AdFlowFileManager adFlowFileManager, AdFlowDownloadListener fileDownloadListener) {
        this.manager = adFlowFileManager;
        this.callback = fileDownloadListener;
    }

    @Override
    public final void onDownloadComplete(File file, DownloadError error) {
        try {
            if (FileUtils.isValidFile(file)) {
                AdFlowDownloadListener callback = this.callback;
                AdFlowFileManager.installDownloadedFile(file, callback);
            } else {
                // A null file sends the listener into its failure branch, which also clears the
                // manager's fetching flag.
                this.callback.onFinished(null, "download ad flow config failed, e = " + error);
            }
        } catch (Exception e) {
            String errorMsg = "    >> [AdFlowFileManager] downloadAdFlowFile onFinished Failed: " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, errorMsg);
        }
    }
}
