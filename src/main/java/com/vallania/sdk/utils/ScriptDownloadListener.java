/*
 * Handles the result of downloading an OM script from url. When the file exists, its text replaces
 * OmsdkUtils.omidJs for later sessions; otherwise only a failure is logged. An unreadable file
 * sets omidJs to an empty string, so the next session reloads the bundled script.
 */
package com.vallania.sdk.utils;

import static com.vallania.sdk.base.common.logging.VallaniaLog.SdkLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.log;

import com.vallania.sdk.base.common.download.FileDownloadManager;

import java.io.File;

public final class ScriptDownloadListener implements FileDownloadManager.FileDownloadListener {
    public final String url;

    public ScriptDownloadListener(String url) {
        this.url = url;
    }

    @Override
    public void onFinished(File file, String filePath) {
        if (file != null && file.exists()) {
            OmsdkUtils.omidJs = OmsdkUtils.readOmidJsFile(file);
            log(CUSTOM, "downloadFile, url = " + url + "  success");
        } else {
            log(CUSTOM, "downloadFile, url = " + url + "  failed");
        }
    }
}
