/*
 * Keeps the ad flow config on disk as "ad_flow_config.json" in the FileCache cache directory and
 * fetches new copies when the expected version changes. checkConfigUpdate compares that version
 * with the one stored in preferences, sets the fetching flag, and sends a tracking event. It then
 * starts a DownloadRequest for the URL, reusing one already registered for it. Completion runs
 * through AdFlowDownloadCallback, installDownloadedFile and AdFlowDownloadListener.onFinished,
 * which clears the flag and reloads AdFlowConfig. loadConfigText prefers the cached file and falls
 * back to the copy bundled in the app assets.
 */
package com.vallania.sdk.flow.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.internal.registry.RequestRegistry;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.StreamUtils;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AdFlowFileManager {
    /**
     * Set here when a download starts and cleared by AdFlowDownloadListener. Volatile so the
     * cleared value is seen by later calls on other threads.
     */
    public volatile boolean fetching;

    public static String loadConfigText() {
        String configJson;
        Context appContext;
        try {
            // Without an app context the method returns an empty string at once, since the asset
            // fallback also needs the context.
            appContext = AppContextHolder.getInstance().getContext();
        } catch (Exception e) {
            return "";
        }
        configJson = "";
        try {
            File adFlowFinalFile = getAdFlowFinalFile();
            // A missing cache file leaves the text empty, which leads to the asset fallback below.
            if (adFlowFinalFile != null && adFlowFinalFile.exists()) {
                FileInputStream stream = null;
                if (adFlowFinalFile.exists()) {
                    stream = new FileInputStream(adFlowFinalFile);
                }
                configJson = stream == null ? "" : StreamUtils.readString(stream);
            }
        } catch (Exception e3) {
            // A read error also yields empty text and so falls back to the asset.
            configJson = "";
        }
        // Fall back to the config bundled in the app assets
        if (TextUtils.isEmpty(configJson)) {
            try {
                InputStream open = appContext.getAssets().open("ad_flow_config.json");
                // The buffer is sized from available() and filled by one read, then decoded as
                // UTF-8.
                byte[] bytes2 = new byte[open.available()];
                open.read(bytes2);
                open.close();
                configJson = new String(bytes2, StandardCharsets.UTF_8);
            } catch (Exception e5) {
                // A missing asset gives an empty string, and AdFlowConfig then keeps its current
                // config.
                configJson = "";
            }
        }
        return configJson;
    }

    public static File getAdFlowFinalFile() {
        try {
            // Only builds the path and does not check that the file exists.
            return new File(FileCache.getCacheDir(), "ad_flow_config.json");
        } catch (Exception e) {
            String error = "    >> [AdFlowFileManager] getAdFlowFinalFile Failed: " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, error);
            return null;
        }
    }

    public static void installDownloadedFile(File sourceFile, AdFlowDownloadListener fileDownloadListener) {
        try {
            File finalFile;
            // Success is judged only by whether ad_flow_config.json exists in the cache directory
            // after the move.
            FileUtils.moveFile(sourceFile, FileCache.getCacheDir());
            File adFlowFinalFile = getAdFlowFinalFile();
            finalFile = adFlowFinalFile;
            // The source is deleted whichever way the move went.
            sourceFile.delete();
            if (finalFile == null || !finalFile.exists()) {
                fileDownloadListener.onFinished(null, "download ad flow config failed");
            } else {
                fileDownloadListener.onFinished(finalFile, "");
            }
        } catch (Exception e) {
            // Every path, failures included, ends in onFinished, so the fetching flag is always
            // cleared.
            fileDownloadListener.onFinished(null, "download ad flow config failed, e = " + e);
        }
    }

    /**
     * With "3" stored and "4" passed in, a download starts, while equal versions only log and
     * return. An empty URL returns before the version is compared.
     */
    public final void checkConfigUpdate(String currentVersion, String fileUrl) {
        try {
            if (TextUtils.isEmpty(fileUrl)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "adflow file url is empty, return");
                return;
            }
            String str = (String) PreferenceKeys.adFlowConfigVersion.getValue();
            if (!TextUtils.equals(currentVersion,  str)) {
                // Only one download runs at a time, and calls made meanwhile are dropped rather
                // than queued.
                if (fetching) {
                    VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, return");
                    return;
                }
                fetching = true;
                long currentTimeMillis = System.currentTimeMillis();
                long currentElapsedRealtime = SystemClock.elapsedRealtime();
                TrackEventData eventData = new TrackEventData(null,"start_download_adflow");
                eventData.putExtra("start_time", currentTimeMillis);
                eventData.putExtra("file_url", fileUrl);
                TrackManager.getInstance().trackEvent(eventData);
                AdFlowDownloadListener fileDownloadListener = new AdFlowDownloadListener(this, currentElapsedRealtime, currentVersion);
                // A request already registered for this URL is reused instead of a second one
                // being created.
                DownloadRequest downloadRequest = (DownloadRequest) RequestRegistry.requests.get(fileUrl);
                if (downloadRequest == null) {
                    downloadRequest = new DownloadRequest(fileUrl);
                }
                downloadRequest.start(new AdFlowDownloadCallback(this, fileDownloadListener));
                return;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ad flow config in preference not change, return");
        } catch (Exception e) {
            String error = "    >> [AdFlowFileManager] checkConfigUpdate Failed: " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, error);
        }
    }
}
