/*
 * Reports the outcome of an ad flow config download started by
 * AdFlowFileManager.checkConfigUpdate. It clears the manager's in-progress flag and tracks a
 * failure or success event with the elapsed time. On success it also saves the config version and
 * asks AdFlowConfig to reload.
 */
package com.vallania.sdk.flow.config;

import android.os.SystemClock;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.common.prefs.SdkPrefs;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;

public final class AdFlowDownloadListener implements FileDownloadManager.FileDownloadListener {
    /**
     * This is the elapsedRealtime reading taken when the download began, and each event's duration
     * is now minus this value. For example, a download started at 10000 and finished at 12500
     * gives 2500 ms.
     */
    public final long startTime;
    public final String configVersion;
    public final AdFlowFileManager fileManager;

    public AdFlowDownloadListener(AdFlowFileManager fileManager, long startTime, String configVersion) {
        this.fileManager = fileManager;
        this.startTime = startTime;
        this.configVersion = configVersion;
    }

    @Override
    public void onFinished(File adFlowFile, String error) {
        // The flag is cleared first, before any step that can throw, so a later checkConfigUpdate
        // can start a new download whatever happens below.
        fileManager.fetchingConfig = false;
        try {
            if (adFlowFile == null || !adFlowFile.exists()) {
                TrackManager.getInstance()
                        .track(new TrackEventData("download_adflow_failed", null)
                                .putData("duration", SystemClock.elapsedRealtime() - startTime)
                                .putData("error_msg", error));
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, failed, error = " + error);
                return;
            }

            TrackManager.getInstance()
                    .track(new TrackEventData("adflow_download_end", null)
                            .putData("duration", SystemClock.elapsedRealtime() - startTime));
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, success");
            // The version is saved only on success, so after a failure the next checkConfigUpdate
            // with the same version sees a mismatch and downloads again.
            PrefsWriter.write(SdkPrefs.adFlowConfig, configVersion);
            AdFlowConfig.getInstance().updateFlowConfig();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] " + "downloadAdFlowFile onFinished callback  Failed: " + e);
        }
    }
}
