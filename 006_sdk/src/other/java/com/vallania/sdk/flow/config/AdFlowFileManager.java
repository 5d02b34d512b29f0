/*
 * Fetches and stores the ad flow config file. checkConfigUpdate starts a download only when the
 * URL is non-empty, the version differs from the one saved in SdkPrefs and no fetch is running. It
 * then sets fetchingConfig, tracks a start event and hands an AdFlowDownloadListener to a download
 * request. finalizeDownload moves a downloaded file into the persistent cache and passes the
 * cached file, or null with an error message, to that listener, which clears fetchingConfig.
 * loadAssetConfig reads a config bundled in the app's assets.
 */
package com.vallania.sdk.flow.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.internal.DownloadDispatcher;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.SdkPrefs;
import com.vallania.sdk.base.common.util.FileMover;
import com.vallania.sdk.base.manager.ServerTimeProvider;
import com.vallania.sdk.base.manager.TimeSyncState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AdFlowFileManager {

    /**
     * This flag is shared with AdFlowDownloadListener: it is set here before a download starts and
     * cleared in onFinished. It is volatile so the clear is seen by whichever thread calls
     * checkConfigUpdate next.
     */
    public volatile boolean fetchingConfig;

    public static String loadAssetConfig() {
        try {
            Context context = ContextHolder.getInstance().getContext();
            try {
                InputStream in = context
                        .getAssets()
                        .open("ad_flow_config.json");
                // The buffer is sized from available() and filled by a single read, and the bytes
                // are then decoded as UTF-8.
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                in.close();
                return new String(buffer, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e("AdFlowFileManagerTAG", "Failed to load config from assets", e);
                // Both failure paths return an empty string rather than null, so callers can test
                // the result with an emptiness check alone.
                return "";
            }
        } catch (Exception e) {
            Log.e("AdFlowFileManagerTAG", "Failed to initialize config", e);
            return "";
        }
    }

    // Moves the downloaded file into the persistent cache and reports the result to the listener.
    public static void finalizeDownload(File downloadedFile, AdFlowDownloadListener listener) {
        try {
            FileMover.moveTo(downloadedFile, FileCache.getPersistentDir());
            File finalFile = getAdFlowFinalFile();
            // The source file is removed after the move, and the listener's success or failure
            // depends only on whether the cached file exists.
            downloadedFile.delete();

            if (finalFile != null && finalFile.exists()) {
                listener.onFinished(finalFile, "");
            } else {
                listener.onFinished(null, "download ad flow config failed");
            }
        } catch (Exception e) {
            listener.onFinished(null, "download ad flow config failed, e = " + e);
        }
    }

    private static File getAdFlowFinalFile() {
        try {
            File adFlowDir = FileCache.getPersistentDir();
            // This is the path where the moved config is expected to land; the method returns null
            // only if the persistent directory lookup throws.
            return new File(adFlowDir, "ad_flow_config.json");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] getAdFlowFinalFile Failed: " + e);
            return null;
        }
    }

    public void checkConfigUpdate(String configVersion, String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "adflow file url is empty, return");
            return;
        }

        try {
            // This compares against the version AdFlowDownloadListener saved after the last
            // successful download. For example, if "v3" is saved and "v3" is passed in, there is
            // nothing to do.
            if (TextUtils.equals(configVersion, (String) SdkPrefs.adFlowConfig.get())) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ad flow config in preference not change, return");
                return;
            }

            if (fetchingConfig) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, return");
                return;
            }

            fetchingConfig = true;
            ReentrantReadWriteLock timeLock = TimeSyncState.lock;
            long startTimeMs = ServerTimeProvider.instance.getServerTime();
            // Two clocks are used here. Server time goes into the start event, while
            // elapsedRealtime, which does not jump when the wall clock changes, is the base the
            // listener subtracts from for the duration.
            final long startTime = SystemClock.elapsedRealtime();
            TrackManager.getInstance()
                    .track(new TrackEventData("start_download_adflow", null)
                            .putData("start_time", startTimeMs)
                            .putData("file_url", fileUrl));

            final AdFlowDownloadListener listener = new AdFlowDownloadListener(this, startTime, configVersion);
            // Reuse a pending request for the same url if there is one.
            DownloadRequest request = (DownloadRequest) DownloadDispatcher.instance.requests.get(fileUrl);
            if (request == null) {
                request = new DownloadRequest(fileUrl);
            }
            request.download(new AdFlowDownloadCallback(this, listener));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] checkConfigUpdate Failed: " + e);
        }
    }
}
