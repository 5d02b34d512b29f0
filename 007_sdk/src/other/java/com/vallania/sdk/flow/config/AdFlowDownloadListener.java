/*
 * Handles the result of an ad flow config fetch. It clears the owner's fetching flag, tracks
 * success or failure with the time elapsed since startTime and, on success, stores cacheKey as the
 * config version before reloading AdFlowConfig from its local copy.
 */
package com.vallania.sdk.flow.config;

import android.os.SystemClock;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.Pref;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.io.File;

/**
 * 广告流文件下载监听器实现
 */
public final class AdFlowDownloadListener implements FileDownloadManager.FileDownloadListener {

   /**
    * This must be a SystemClock.elapsedRealtime value, since durations are computed against that
    * clock.
    */
   public final long startTime;
   public final String cacheKey;
   public final AdFlowConfigManager owner;

    public AdFlowDownloadListener(AdFlowConfigManager owner, long startTime, String cacheKey) {
        this.owner = owner;
        this.startTime = startTime;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onFinished(File file, String errorMsg) {
        final AdFlowConfigManager mgr = this.owner;
        // The flag is cleared before the try, so an exception below still lets a new fetch start.
        mgr.fetching = false;
        try {
            if (file != null && file.exists()) {

                EventTracker.getInstance().track(new TrackEvent(null, "adflow_download_end")
                        .addParam("duration", SystemClock.elapsedRealtime() - startTime));

                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, success");

                // 更新缓存键值
                Pref versionPref = PrefKeys.adFlowConfigVersion;
                // The version is written before the reload, so it is stored even if the reload
                // finds no usable config.
                PrefsWriter.putString(versionPref, cacheKey);

                // 更新配置
                AdFlowConfig.getInstance().updateFlowConfig();
            } else {
                EventTracker.getInstance().track(new TrackEvent(null, "download_adflow_failed")
                        .addParam("duration", SystemClock.elapsedRealtime() - startTime)
                        .addParam("error_msg", errorMsg));
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, failed, error = " + errorMsg);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdFlowFileManager] downloadAdFlowFile onFinished callback  Failed: ",e));
        }
    }

}
