/*
 * Adapts the generic download-complete listener to AdFlowDownloadCallback. A file that passes
 * FileUtils.isValidFile is handed to AdFlowConfigManager.installDownloadedConfig together with the
 * callback. Any other result is reported to the callback directly as a failure.
 */
package com.vallania.sdk.flow.config;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;

import java.io.File;

public final class AdFlowDownloadListener implements com.vallania.sdk.base.common.download.listener.DownloadCompleteListener {
    
    public final AdFlowDownloadCallback callback;
    
    public AdFlowDownloadListener(AdFlowConfigManager fetcher, AdFlowDownloadCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onComplete(File file, com.vallania.sdk.base.common.download.model.DownloadError error) {
        try {
            if (FileUtils.isValidFile(file)) {
                AdFlowConfigManager.installDownloadedConfig(file, callback);
            }else {
                // Passing a null file forces the callback's failure branch; the DownloadError's
                // string form is embedded in the error message that is tracked.
                callback.onFinished(null, "download ad flow config failed, e = " + error);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdFlowFileManager] downloadAdFlowFile onFinished Failed: ", e));
        }
    }
}
