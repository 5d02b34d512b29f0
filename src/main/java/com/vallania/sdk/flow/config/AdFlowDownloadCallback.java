/*
 * Receives the final result of an ad flow config download and reports it as a tracking event with
 * the time elapsed since startTime. On success it stores cacheKey as the saved config version and
 * asks AdFlowConfig to reload its locally stored config. It also clears the owning
 * AdFlowConfigManager's fetching flag, whatever the outcome.
 */
package com.vallania.sdk.flow.config;

import android.os.SystemClock;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;

public final class AdFlowDownloadCallback implements FileDownloadManager.FileDownloadListener {
    
    /**
     * Must come from SystemClock.elapsedRealtime, because durations are computed against it; e.g.
     * start 10000 and finish 10450 gives a duration of 450 ms.
     */
    public final long startTime;
    public final String cacheKey;
    public final AdFlowConfigManager fileManager;
    
    public AdFlowDownloadCallback(AdFlowConfigManager fetcher, long startTime, String cacheKey) {
        this.fileManager = fetcher;
        this.startTime = startTime;
        this.cacheKey = cacheKey;
    }
    
    @Override
    public final void onFinished(File file, String error) {
        // Cleared before any other work, so a later fetch is allowed to start even if tracking or
        // the reload below throws.
        fileManager.fetching = false;
        try {
            // Success requires a file that exists on disk. A null file, as sent by
            // AdFlowDownloadListener on failure, takes the failed branch, and error becomes
            // error_msg.
            if (file != null && file.exists()) {
                TrackManager.getInstance().track(
                    new TrackEventData(null, "adflow_download_end")
                    .putData("duration", SystemClock.elapsedRealtime() - startTime)
                );
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, success");
                // The version key is written only on success, so after a failed download the
                // previously saved version remains.
                PrefStore.putValue(PrefKeys.adFlowConfigVersion, cacheKey);
                AdFlowConfig.getInstance().updateFlowConfig();
            } else {
                TrackManager.getInstance().track(
                    new TrackEventData(null, "download_adflow_failed")
                    .putData("duration", SystemClock.elapsedRealtime() - startTime)
                    .putData("error_msg", error)
                );
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, failed, error = " + error);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdFlowFileManager] downloadAdFlowFile onFinished callback  Failed: ", e));
        }
    }
}
