/*
 * Turns the generic downloader's completion callback into the ad flow install step: a file that
 * exists is passed to AdFlowConfigManager.installDownloadedConfig together with the
 * AdFlowDownloadListener, otherwise that listener is told of the failure with a null file.
 */
package com.vallania.sdk.flow.config;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.download.listener.DownloadListener;
import com.vallania.sdk.base.common.download.model.DownloadResult;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;

import java.io.File;

/**
 * AdFlow配置下载监听器实现
 */
public final class AdFlowConfigDownloadListener implements DownloadListener {

    public final AdFlowDownloadListener listener;
    public final AdFlowConfigManager owner;

    public AdFlowConfigDownloadListener(AdFlowConfigManager owner, AdFlowDownloadListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onDownloadFinished(File file, DownloadResult resource) {
        try {
            if (FileUtils.fileExists(file)) {
                AdFlowConfigManager.installDownloadedConfig(file, this.listener);
            } else {
                // The DownloadResult is added to the message, so the failure detail reaches the
                // failure tracking event.
                this.listener.onFinished(null, "download ad flow config failed, e = " + resource);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdFlowFileManager] downloadAdFlowFile onFinished Failed: ",e));
        }
    }
}
