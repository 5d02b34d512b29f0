/*
 * Receives the final outcome of one config download. It clears the manager's fetching flag so a
 * later version check can start again, and sends a tracking event with the elapsed time. On
 * success it records the new version in preferences and reloads AdFlowConfig from the cache file,
 * which registers the API providers again.
 */
package com.vallania.sdk.flow.config;

import android.os.SystemClock;

import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;

public final class AdFlowDownloadListener implements FileDownloadManager.FileDownloadListener {

    public final AdFlowFileManager manager;
    /**
     * Taken from SystemClock.elapsedRealtime, so the reported duration is unaffected by changes to
     * the wall clock.
     */
    public final long startTime;
    /**
     * Holds the config version string that becomes the stored value under adFlowConfigVersion.
     */
    public final String prefKey;

    public AdFlowDownloadListener(AdFlowFileManager adFlowFileManager, long currentElapsedRealtime, String currentVersion) {
        this.manager = adFlowFileManager;
        this.startTime = currentElapsedRealtime;
        this.prefKey = currentVersion;
    }

    @Override
    public final void onFinished(File file, String error) {
        String errorMsg;
        // Cleared first, before any step below can throw, so one failed download never blocks
        // later checks.
        manager.fetching = false;
        // Any existing file counts as success, as with installDownloadedFile passing the final
        // file and an empty error.
        if ((file == null || !file.exists())) {
            try {
                TrackEventData eventData = new TrackEventData(null,"download_adflow_failed");
                eventData.putExtra("duration", SystemClock.elapsedRealtime() - this.startTime);
                eventData.putExtra("error_msg", error);
                TrackManager.getInstance().trackEvent(eventData);
                errorMsg = "fetching ad flow config, failed, error = " + error;
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, errorMsg);
            } catch (Exception e) {
                errorMsg = "    >> [AdFlowFileManager] downloadAdFlowFile onFinished callback  Failed: " + e;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, errorMsg);
            }
        } else {
            try {
                TrackEventData eventData = new TrackEventData(null,"adflow_download_end");
                eventData.putExtra("duration", SystemClock.elapsedRealtime() - this.startTime);
                TrackManager.getInstance().trackEvent(eventData);
                errorMsg = "fetching ad flow config, success";
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, errorMsg);
                // The version is stored before the reload, and updateFlowConfig catches its own
                // errors. A file that fails to parse is therefore still recorded as this version,
                // and checkConfigUpdate will not fetch that version again.
                PreferenceStore.setValue(PreferenceKeys.adFlowConfigVersion, this.prefKey);
                AdFlowConfig.getInstance().updateFlowConfig();
            } catch (Exception e) {
                errorMsg = "    >> [AdFlowFileManager] downloadAdFlowFile onFinished callback  Failed: " + e;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, errorMsg);
            }
        }
    }
}
