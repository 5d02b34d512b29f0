/*
 * Chooses which ad-flow JSON config to use and refreshes the downloaded copy of it.
 * loadLocalConfig reads the copy saved as ad_flow_config.json in the cache dir and the bundled
 * asset of the same name, then parses each one into a JSONObject. It returns the downloaded config
 * unless that config's minimum_supported_sdk_version is empty or lower than the asset's.
 * checkConfigUpdate starts a download when a new version string differs from the one kept in
 * PrefStore and the shared fetching flag is clear. downloadAdFlowConfig copies a downloaded file
 * into place and reports the outcome to a ConfigUpdateCallback.
 */
package com.vallania.sdk.flow.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.internal.registry.DownloadRegistry;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.util.CommonUtil;
import com.vallania.sdk.base.common.util.FileUtil;
import com.vallania.sdk.base.common.util.IntParser;
import com.vallania.sdk.base.common.util.StreamUtil;
import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AdFlowConfigManager {
    /**
     * checkConfigUpdate sets this to true when it starts a download, and while it is true later
     * calls return without starting another. It is volatile so that a write on one thread is seen
     * on the others.
     */
    public volatile boolean fetching;

    /**
     * Returns null only when an error escapes the inner handlers, such as a failure getting the
     * context. A missing or unreadable file gives an empty string and bad JSON gives an empty
     * object, so in every other case the result is not null.
     */
    public static JSONObject loadLocalConfig() {
        String str;
        String str2;
        JSONObject jSONObject;
        JSONObject jSONObject2;
        String str3;
        try {
            Context context = ContextHolder.getInstance().getContext();
            try {
                File adFlowFinalFile = getAdFlowFinalFile();
                // When there is no file, or no cache dir could be resolved, the text is empty. It
                // then parses to an empty object with an empty version, so the asset config is
                // chosen.
                if (adFlowFinalFile == null || !adFlowFinalFile.exists()) {
                    str2 = "";
                } else {
                    FileInputStream fileInputStream = !adFlowFinalFile.exists() ? null : new FileInputStream(adFlowFinalFile);
                    str2 = fileInputStream == null ? "" : StreamUtil.readToString(fileInputStream);
                }
                str = str2;
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "loadConfigFromLocalFile" + ", failed, e = " + th);
                str = "";
            }
            String str4 = str;
            String loadConfigFromAssets = loadConfigFromAssets(context);
            try {
                jSONObject = TextUtils.isEmpty(str4) ? new JSONObject() : new JSONObject(str4);
            } catch (Throwable unused) {
                jSONObject = new JSONObject();
            }
            JSONObject jSONObject3 = jSONObject;
            try {
                jSONObject2 = TextUtils.isEmpty(loadConfigFromAssets) ? new JSONObject() : new JSONObject(loadConfigFromAssets);
            } catch (Throwable unused2) {
                jSONObject2 = new JSONObject();
            }
            JSONObject jSONObject4 = jSONObject2;
            String optString = jSONObject3.optString("minimum_supported_sdk_version");
            String optString2 = jSONObject4.optString("minimum_supported_sdk_version");
            // An empty downloaded version means there is no usable download, so the asset config
            // is returned without any comparison, even if the asset is empty too.
            if (TextUtils.isEmpty(optString)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, downloadJsonConfigVersion is empty" + "," + "use asset adflow file");
                return jSONObject4;
            }
            int utilState = CommonUtil.state;
            // Compare dotted version names part by part; missing or unparsable parts count as 0.
            String[] downloadParts = optString.split("\\.");
            String[] assetParts = optString2.split("\\.");
            int max = Math.max(downloadParts.length, assetParts.length);
            int compareVersionNames = 0;
            // Example: download "1.10" against asset "1.9" compares 1 with 1, then 10 with 9, and
            // gives 1. "2" against "2.0.0" pads the shorter version with zeros and gives 0. Parts
            // are compared as numbers, not strings.
            for (int i = 0; i < max; i++) {
                int downloadPart = i < downloadParts.length ? IntParser.parseInt(downloadParts[i], 0) : 0;
                int assetPart = i < assetParts.length ? IntParser.parseInt(assetParts[i], 0) : 0;
                if (downloadPart != assetPart) {
                    compareVersionNames = downloadPart < assetPart ? -1 : 1;
                    break;
                }
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, compareVersionNames, result = " + compareVersionNames);
            // A tie keeps the downloaded config, and only a strictly lower downloaded version
            // switches to the asset.
            if (compareVersionNames >= 0) {
                str3 = "getLocalAdFlowConfig, use download adflow file";
            } else {
                str3 = "getLocalAdFlowConfig, use asset adflow file";
                jSONObject3 = jSONObject4;
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, str3);
            return jSONObject3;
        } catch (Throwable unused3) {
            return null;
        }
    }

    /**
     * Builds the fixed path of the downloaded copy, which may not exist yet. Returns null if the
     * cache dir cannot be obtained, and callers treat that as no file.
     */
    public static File getAdFlowFinalFile() {
        try {
            File cacheDir = FileCache.getCacheDir();
            return new File(cacheDir, "ad_flow_config.json");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [AdFlowFileManager] getAdFlowFinalFile Failed: ", e));
            return null;
        }
    }

    /**
     * Reads the bundled config as UTF-8 text into a buffer sized by available(). Any failure,
     * including a missing asset, is logged and gives an empty string.
     */
    public static String loadConfigFromAssets(Context context) {
        try {
            InputStream open = context.getAssets().open("ad_flow_config.json");
            byte[] bytes = new byte[open.available()];
            open.read(bytes);
            open.close();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, LogFormatter.format("loadConfigFromAssets, failed, e = ", th));
            return "";
        }
    }

    /**
     * Copies the given file into the cache dir under the fixed config name, then reports the
     * result. On success the callback gets the installed file and an empty message. It gets null
     * and a reason when the target is missing afterwards or an exception is thrown.
     */
    public static void downloadAdFlowConfig(File file, ConfigUpdateCallback configUpdateCallback) {
        try {
            FileUtil.copyFile(file, FileCache.getCacheDir(), "ad_flow_config.json");
            File adFlowFinalFile = getAdFlowFinalFile();
            // The source is deleted before the result is checked, so it is removed whether or not
            // the target exists. If the copy throws, this delete is skipped.
            file.delete();
            if (adFlowFinalFile == null || !adFlowFinalFile.exists()) {
                configUpdateCallback.onFinished(null, "download ad flow config failed");
                return;
            } else {
                configUpdateCallback.onFinished(adFlowFinalFile, "");
                return;
            }
        } catch (Exception e) {
            configUpdateCallback.onFinished(null, "download ad flow config failed, e = " + e);
            return;
        }
    }

    /**
     * str is the new config version and str2 is the URL to fetch it from. An empty URL, a version
     * equal to the stored one, or a fetch already flagged each return without downloading.
     * Exceptions are logged, not thrown.
     */
    public final void checkConfigUpdate(String str, String str2) {
        DownloadRequest downloadRequest;
        if (TextUtils.isEmpty(str2)) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "adflow file url is empty, return");
            return;
        }
        try {
            if (TextUtils.equals(str, (String) PrefStore.adFlowConfigVersion.get())) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ad flow config in preference not change, return");
            } else if (this.fetching) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, return");
            } else {
                this.fetching = true;
                // The wall-clock start goes into the tracking event. The elapsedRealtime start,
                // which clock changes do not move, is passed to the callback along with the new
                // version.
                long currentTimeMillis = System.currentTimeMillis();
                long elapsedRealtime = SystemClock.elapsedRealtime();
                TrackManager.getInstance().track(new TrackEvent(null, "start_download_adflow").addParam("start_time", Long.valueOf(currentTimeMillis)).addParam("file_url", str2));
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "checkConfigUpdate, download new adflow config");
                ConfigUpdateCallback configUpdateCallback = new ConfigUpdateCallback(this, elapsedRealtime, str);
                // A request already registered for this URL is reused instead of building a second
                // one.
                DownloadRequest downloadRequest2 = (DownloadRequest) DownloadRegistry.requestsByUrl.get(str2);
                if (downloadRequest2 == null) {
                    downloadRequest = new DownloadRequest(str2);
                } else {
                    downloadRequest = downloadRequest2;
                }
                downloadRequest.enqueue(new ConfigDownloadListener(this, configUpdateCallback));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [AdFlowFileManager] checkConfigUpdate Failed: ", e));
        }
    }
}
