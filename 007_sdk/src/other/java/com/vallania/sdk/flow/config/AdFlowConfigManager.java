/*
 * Picks the ad flow configuration JSON from two sources: a downloaded copy kept in the file cache
 * and a copy bundled in the app assets. It also fetches replacements for the downloaded copy.
 * getLocalAdFlowConfig reads both copies, parses each into a JSONObject and returns the one whose
 * minimum_supported_sdk_version is newer, keeping the downloaded one on a tie. checkConfigUpdate
 * starts a download when the given version differs from the one stored in preferences.
 * installDownloadedConfig unpacks a downloaded archive into the cache directory, where
 * getAdFlowFile points. The instance flag fetching is the shared state that stops a second
 * download from starting while one is running.
 */
package com.vallania.sdk.flow.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.IntParser;
import com.vallania.sdk.base.common.util.StreamUtils;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AdFlowConfigManager {

    /**
     * Set to true when checkConfigUpdate starts a download; while it is true, later calls on this
     * instance return without downloading. Being volatile makes the write visible to calls on
     * other threads.
     */
    public volatile boolean fetching;

    /**
     * Returns null only if something outside the inner try blocks throws, such as getting the app
     * context; read and parse failures just produce empty objects.
     */
    public static JSONObject getLocalAdFlowConfig() {
        String downloadJsonConfigStr = "";

        try {
            Context context = AppContextHolder.getInstance().getContext();

            try {
                // A missing cache file leaves the text empty, which later selects the asset copy.
                File adFlowFile = getAdFlowFile();
                if (adFlowFile != null && adFlowFile.exists()) {
                    FileInputStream io = null;
                    if (adFlowFile.exists()) {
                        io = new FileInputStream(adFlowFile);
                    }
                    downloadJsonConfigStr = io == null ? "" : StreamUtils.readToString(io);
                }
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "loadConfigFromLocalFile, failed, e = " + e);
            }
            String assetJsonConfigStr = loadAssetConfig(context);

            JSONObject downloadJsonConfig = null;
            try {
                // Empty or unparseable text becomes an empty object, so its version reads as empty
                // instead of throwing.
                if (TextUtils.isEmpty(downloadJsonConfigStr)) {
                    downloadJsonConfig = new JSONObject();
                } else {
                    downloadJsonConfig = new JSONObject(downloadJsonConfigStr);
                }
            } catch (Throwable e) {
                downloadJsonConfig = new JSONObject();
            }
            JSONObject assetJsonConfig = null;
            try {
                if (TextUtils.isEmpty(assetJsonConfigStr)) {
                    assetJsonConfig = new JSONObject();
                } else {
                    assetJsonConfig = new JSONObject(assetJsonConfigStr);
                }
            } catch (Throwable e) {
                assetJsonConfig = new JSONObject();
            }

            String downloadJsonConfigVersion = downloadJsonConfig.optString("minimum_supported_sdk_version");
            String assetJsonConfigVersion = assetJsonConfig.optString("minimum_supported_sdk_version");
            // With no version on the downloaded copy, the asset copy is returned outright, even
            // when the asset copy is itself empty.
            if (TextUtils.isEmpty(downloadJsonConfigVersion)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                        "getLocalAdFlowConfig, downloadJsonConfigVersion is empty,use asset adflow file");

                return assetJsonConfig;
            }

            // Compare the dotted version names part by part; missing parts count as 0
            String[] downloadVersionParts = downloadJsonConfigVersion.split("\\.");
            String[] assetVersionParts = assetJsonConfigVersion.split("\\.");
            int maxLength = Math.max(downloadVersionParts.length, assetVersionParts.length);
            int result = 0;
            // Example: download 1.10 against asset 1.9 matches at 1, then 10 is greater than 9, so
            // result is 1. Download 2 against asset 2.0.1 runs three steps and differs only at the
            // third, 0 against 1, so result is -1.
            for (int i = 0; i < maxLength; i++) {
                int downloadPart = i < downloadVersionParts.length ? IntParser.parseInt(downloadVersionParts[i], 0) : 0;
                int assetPart = i < assetVersionParts.length ? IntParser.parseInt(assetVersionParts[i], 0) : 0;
                if (downloadPart != assetPart) {
                    result = downloadPart < assetPart ? -1 : 1;
                    break;
                }
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, compareVersionNames, result = " + result);

            // A tie, result 0, keeps the downloaded copy.
            if (result >= 0) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"getLocalAdFlowConfig, use download adflow file"});

                return downloadJsonConfig;
            } else {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, new Object[]{"getLocalAdFlowConfig, use asset adflow file"});

                return assetJsonConfig;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Returns early on an empty URL, on a version equal to the one stored in preferences, or while
     * a download is running. The stored version is only read here, not written.
     */
    public final void checkConfigUpdate(final String configVersion, final String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "adflow file url is empty, return");
            return;
        }
        try {
            if (TextUtils.equals(configVersion, (String) PrefKeys.adFlowConfigVersion.get())) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ad flow config in preference not change, return");
                return;
            }

            if (fetching) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, return");
                return;
            } else {
                fetching = true;
            }

            // Wall-clock time goes into the tracking event, while the monotonic elapsedRealtime is
            // handed to the listener together with the version.
            final long currentTimeMillis = System.currentTimeMillis();
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            EventTracker.getInstance()
                    .track(new TrackEvent(null, "start_download_adflow")
                            .put("start_time", currentTimeMillis)
                            .put("file_url", fileUrl));

            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "checkConfigUpdate, download new adflow config");

            AdFlowDownloadListener adFlowDownloadListener = new AdFlowDownloadListener(this, elapsedRealtime, configVersion);

            // A request already queued under the same URL is reused and has the new listener
            // enqueued on it; otherwise a new request is built for the URL.
            com.vallania.sdk.base.common.download.request.DownloadRequest request = (com.vallania.sdk.base.common.download.request.DownloadRequest) com.vallania.sdk.base.common.download.internal.queue.DownloadRequestQueue.requests.get(fileUrl);
            if (request == null) {
                request = new com.vallania.sdk.base.common.download.request.DownloadRequest(fileUrl);
            }
            request.enqueue(new AdFlowConfigDownloadListener(this, adFlowDownloadListener));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdFlowFileManager] checkConfigUpdate Failed: ", e));
        }
    }


    /**
     * The returned path is where installDownloadedConfig expects the unzipped file to land, so it
     * may not exist yet. Returns null if the cache directory lookup throws.
     */
    public static File getAdFlowFile() {
        try {
            File cacheDir = FileCache.getCacheDir();
            return new File(cacheDir, "ad_flow_config.json");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [AdFlowFileManager] getAdFlowFinalFile Failed: ", e));
        }
        return null;
    }
    /**
     * Reads the whole bundled file with one read sized by available() and decodes it as UTF-8. Any
     * failure gives an empty string, which getLocalAdFlowConfig treats as an empty config.
     */
    public static String loadAssetConfig(Context context) {
        try {
            InputStream io = context.getAssets().open("ad_flow_config.json");
            byte[] buffer = new byte[io.available()];
            io.read(buffer);
            io.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, LogFormatter.format("loadConfigFromAssets, failed, e = ", e));
            return "";
        }
    }
    /**
     * The archive must hold ad_flow_config.json at its top level, because success is judged only
     * by that file existing in the cache directory after unzipping. The archive is deleted before
     * the check. On success the listener gets the file with an empty message; otherwise it gets
     * null with a message.
     */
    public static void installDownloadedConfig(File zipFile, AdFlowDownloadListener listener) {
        try {
            File configFile;
            File cacheDir = FileCache.getCacheDir();
            FileUtils.unzip(zipFile, cacheDir);
            configFile = getAdFlowFile();
            zipFile.delete();
            if (configFile != null && configFile.exists()) {
                listener.onFinished(configFile, "");
            } else {
                listener.onFinished(null, "download ad flow config failed");
            }

        } catch (Exception e) {
            listener.onFinished(null, "download ad flow config failed, e = " + e);
        }
    }
}
