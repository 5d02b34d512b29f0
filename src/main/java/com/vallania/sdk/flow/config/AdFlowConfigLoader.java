/*
 * Chooses between an ad-flow JSON config downloaded into the cache directory and one bundled in
 * the app assets, starts a download when a different flow version is announced, and builds
 * diagnostic errors about the last load. getLocalAdFlowConfig records metadata about each attempt
 * in the volatile fields, and buildDiagnosticError reports those values later. checkConfigUpdate
 * uses downloadInProgress to skip starting a second download, and hands this loader to the
 * download listener and callback.
 */
package com.vallania.sdk.flow.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.internal.DownloadManagerHolder;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.Prefs;
import com.vallania.sdk.base.common.util.ParamUtils;
import com.vallania.sdk.base.common.util.StreamUtils;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public final class AdFlowConfigLoader {

    /**
     * Snapshot of the most recent getLocalAdFlowConfig call, read by buildDiagnosticError;
     * volatile so a read on another thread sees the latest write, and the defaults are what gets
     * reported before any load.
     */
    public volatile String configSource = "unknown";
    public volatile String configLoadError = "";
    public volatile String downloadConfigVersion = "";
    public volatile String assetConfigVersion = "";
    public volatile boolean downloadConfigEmpty = true;
    public volatile boolean assetConfigEmpty = true;
    public volatile boolean downloadInProgress;

    // ==================================================
    // 核心方法，优先使用下载的adflow文件
    // ==================================================

    public final JSONObject getLocalAdFlowConfig() {
        // Locals shadow the fields and are copied back together in the finally block, so each call
        // replaces the whole snapshot, whether it returns a config or fails.
        String configSource = "unknown";
        String configLoadError = "";
        String downloadConfigVersion = "";
        String assetConfigVersion = "";
        boolean downloadConfigEmpty = true;
        boolean assetConfigEmpty = true;
        try {
            Context context = AppContextHolder.getInstance().getContext();
            // Both sources are read on every call; either reader returns an empty string instead
            // of throwing.
            String downloadConfigStr = loadConfigFromLocalFile(context);
            String assetConfigStr = loadConfigFromAssets(context);

            JSONObject downloadJsonConfig;
            // Unparsable text becomes an empty object, so a corrupt download ends up with an empty
            // version and falls back to the asset config.
            try {
                downloadJsonConfig = TextUtils.isEmpty(downloadConfigStr)
                        ? new JSONObject()
                        : new JSONObject(downloadConfigStr);
            } catch (Throwable ignore) {
                downloadJsonConfig = new JSONObject();
            }
            JSONObject assetJsonConfig;
            try {
                assetJsonConfig = TextUtils.isEmpty(assetConfigStr)
                        ? new JSONObject()
                        : new JSONObject(assetConfigStr);
            } catch (Throwable ignore) {
                assetJsonConfig = new JSONObject();
            }

            String downloadJsonConfigVersion =
                    downloadJsonConfig.optString("minimum_supported_sdk_version");
            String assetJsonConfigVersion =
                    assetJsonConfig.optString("minimum_supported_sdk_version");

            // 本次读取计算出的模板元数据，优先保留并在异常分类时参与判断
            configLoadError = "";
            downloadConfigVersion = downloadJsonConfigVersion;
            assetConfigVersion = assetJsonConfigVersion;
            downloadConfigEmpty = downloadJsonConfig.length() == 0;
            assetConfigEmpty = assetJsonConfig.length() == 0;

            // 如果下载文件的版本号为空，则使用assets中的adflow文件
            if (TextUtils.isEmpty(downloadJsonConfigVersion)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, downloadJsonConfigVersion is empty,use asset adflow file");
                configSource = "asset";
                return assetJsonConfig;
            }

            // compare version names segment by segment, missing segments count as 0
            String[] downloadParts = downloadJsonConfigVersion.split("\\.");
            String[] assetParts = assetJsonConfigVersion.split("\\.");
            int partCount = Math.max(downloadParts.length, assetParts.length);
            int compareVersion = 0;
            for (int i = 0; i < partCount; i++) {
                int downloadPart = i < downloadParts.length ? ParamUtils.parseInt(downloadParts[i], 0) : 0;
                int assetPart = i < assetParts.length ? ParamUtils.parseInt(assetParts[i], 0) : 0;
                if (downloadPart != assetPart) {
                    compareVersion = downloadPart < assetPart ? -1 : 1;
                    break;
                }
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                    "getLocalAdFlowConfig, compareVersionNames, result = " + compareVersion);

            // Equal versions count as 0, so an equal download is preferred over the bundled file.
            if (compareVersion >= 0) {
                // 本地文件<=下载文件版本, 使用下载的adflow文件
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, use download adflow file");
                // 下载文件未带FLOW_VERSION时，取preference中的值
                String flowVersionInDownloadFile = downloadJsonConfig.optString("flow_version");
                if (TextUtils.isEmpty(flowVersionInDownloadFile)) {
                    // Fills in the stored flow version so callers always see a "flow_version" key;
                    // this changes the returned object only, not the file.
                    downloadJsonConfig.put("flow_version", Prefs.flowVersion.get());
                }
                configSource = "download";
                return downloadJsonConfig;
            }

            // 本地文件版本 > 下载文件版本 ，使用assets中的adflow文件
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, use asset adflow file");
            configSource = "asset";
            return assetJsonConfig;
        } catch (Throwable e) {
            // Returns null and records the exception class plus its message, for example
            // "JSONException: ..."; values already computed before the failure are still written
            // back.
            configSource = "error";
            configLoadError = e.getClass().getSimpleName() + (TextUtils.isEmpty(e.getMessage()) ? "" : ": " + e.getMessage());
            return null;
        } finally {
            this.configSource = configSource;
            this.configLoadError = configLoadError;
            this.downloadConfigVersion = downloadConfigVersion;
            this.assetConfigVersion = assetConfigVersion;
            this.downloadConfigEmpty = downloadConfigEmpty;
            this.assetConfigEmpty = assetConfigEmpty;
        }
    }

    // ==================================================
    // Config Update
    // ==================================================

    public final void checkConfigUpdate(String flowVersion, String downloadUrl) {
        // An empty URL stops here, before the stored version is compared or the in-progress flag
        // is touched.
        if (TextUtils.isEmpty(downloadUrl)) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "adflow file url is empty, return");
            return;
        }
        try {
            String flowVersionInPreference = (String) Prefs.flowVersion.get();
            // Same version as the one stored in preferences means nothing is downloaded; this
            // check comes before the in-progress check.
            if (TextUtils.equals(flowVersion, flowVersionInPreference)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ad flow config in preference not change, return");
                return;
            }

            // already fetching, return
            if (downloadInProgress) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, return");
                return;
            }
            // The flag is raised before the request is enqueued, so a call that arrives meanwhile
            // returns at the check above.
            downloadInProgress = true;

            // Track: Start Download Config
            long startTime = System.currentTimeMillis();
            // The wall-clock time goes into the tracking event, while the monotonic
            // elapsed-realtime value is handed to the callback.
            long startTimeElapsed = SystemClock.elapsedRealtime();
            TrackManager.getInstance().trackMetric(new TrackEvent(null, "start_download_adflow")
                    .put("start_time", startTime)
                    .put("file_url", downloadUrl));
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "checkConfigUpdate, download new adflow config");
            AdFlowDownloadCallback callback = new AdFlowDownloadCallback(this, startTimeElapsed, flowVersion);
            // An existing request for the same URL in the download manager's map is reused; only
            // when none exists is a new one created.
            DownloadRequest request = (DownloadRequest) DownloadManagerHolder.INSTANCE.requests.get(downloadUrl);
            if (request == null) {
                request = new DownloadRequest(downloadUrl);
            }
            request.enqueue(new AdFlowDownloadListener(this, callback));
        } catch (Exception e) {
            // Errors are logged rather than thrown, so callers never see a failure from this
            // method.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] checkConfigUpdate Failed: " + e);
        }
    }

    // ==================================================
    // Loading
    // ==================================================

    // load download config from local file
    private String loadConfigFromLocalFile(Context context) {
        try {
            String str = "";
            // A missing file yields an empty string, which getLocalAdFlowConfig treats as no
            // download.
            File configFile = getFinalFile();
            if (configFile != null && configFile.exists()) {
                FileInputStream inputStream = !(configFile.exists()) ? null : new FileInputStream(configFile);
                str = inputStream == null ? "" : StreamUtils.readStreamToString(inputStream);
            }
            return str;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "loadConfigFromLocalFile, failed, e = " + e);
            return "";
        }
    }

    // load config from assets
    public static String loadConfigFromAssets(Context context) {
        try {
            // Reads the fixed bundled path in one buffer sized by available() and decodes it as
            // UTF-8; any failure yields an empty string.
            final InputStream file = context.getAssets().open("vallania/ad_flow_config.json");
            byte[] bytes = new byte[file.available()];
            file.read(bytes);
            file.close();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "loadConfigFromAssets, failed, e = " + e);
            return "";
        }
    }

    // == path

    public static File getFinalFile() {
        try {
            // The cached download uses the same base name as the asset file; this returns null
            // only when building the path throws.
            return new File(FileCache.getCacheDir(), "ad_flow_config.json");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] getAdFlowFinalFile Failed: " + e);
            return null;
        }
    }

    // ==================================================
    // Error
    // ==================================================

    public final ComponentError buildDiagnosticError(AdFlowConfig configBean, String reason, String failFlowId) {
        // The code is always the ad-flow config failure code, and the message is "fail_reason="
        // followed by the caller's reason.
        int errorCode = ComponentError.LOAD_FAILED_ADFLOW_CONFIG;
        String errorMsg = "fail_reason=".concat(reason);

        HashMap<String, String> extra = new HashMap<>();
        try {
            boolean configRootNull = true;
            // Reports true both when no bean is given and when the bean holds no root config.
            if (configBean != null) {
                JSONObject root = configBean.getConfig();
                configRootNull = root == null;
            }
            extra.put("config_root_null", String.valueOf(configRootNull));
            // The expected flow id is fixed; both ids are added only when the caller passes a
            // failing id.
            if (!TextUtils.isEmpty(failFlowId)) {
                extra.put("flow_id_expected", "reward_video_flow");
                extra.put("flow_id_actual", failFlowId);
            }
            File configFile = getFinalFile();
            boolean localFileExists = configFile != null && configFile.exists();
            extra.put("local_file_exists", String.valueOf(localFileExists));
            // A missing file is reported with size "0".
            extra.put("local_file_size", localFileExists ? String.valueOf(configFile.length()) : "0");
            // These values come from the most recent getLocalAdFlowConfig call, or are the field
            // defaults if none has run.
            extra.put("config_source", configSource);
            extra.put("config_load_error", configLoadError);
            extra.put("download_config_version", downloadConfigVersion);
            extra.put("asset_config_version", assetConfigVersion);
            extra.put("download_config_empty", String.valueOf(downloadConfigEmpty));
            extra.put("asset_config_empty", String.valueOf(assetConfigEmpty));
            extra.put("download_in_progress", String.valueOf(downloadInProgress));
        } catch (Throwable e) {
            // If building the extras fails partway, the entries already added are kept and the
            // error is still returned.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] buildConfigDiagnosticExtra Failed: " + e);
        }

        return ComponentError.createWithExtra(errorCode, errorMsg, extra);
    }
}
