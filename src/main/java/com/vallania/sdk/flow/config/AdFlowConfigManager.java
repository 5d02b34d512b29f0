/*
 * Picks the ad-flow JSON config to use and installs newer downloads of it. getLocalAdFlowConfig
 * reads the copy saved as ad_flow_config.json in FileCache's persistent dir and the bundled asset
 * in the vallania folder. It returns the downloaded config unless that config's
 * minimum_supported_sdk_version is empty or numerically lower than the asset's. checkConfigUpdate,
 * reached directly or through update, starts a download when the new version differs from the one
 * in PrefKeys and the shared fetching flag is clear. installDownloadedConfig replaces the saved
 * copy with a downloaded file and reports to the callback, and loadAssetConfig returns the chosen
 * config as text.
 */
package com.vallania.sdk.flow.config;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.internal.registry.DownloadRequestRegistry;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.base.common.util.FileUtils;
import com.vallania.sdk.base.common.util.StreamUtils;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AdFlowConfigManager {

    /**
     * There is one shared instance, so every caller that uses it also shares its fetching flag.
     */
    public static final AdFlowConfigManager instance = new AdFlowConfigManager();
    
    /**
     * Becomes true once checkConfigUpdate starts a download, and while it is set later calls skip
     * downloading. It is volatile so that other threads see the write.
     */
    public volatile boolean fetching;
    
    /**
     * Returns null only when an exception escapes the handlers for each source, such as a failure
     * getting the context. Read failures give empty strings and bad JSON gives empty objects, so
     * otherwise a non-null object comes back.
     */
    public static JSONObject getLocalAdFlowConfig() {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            String downloadYml = loadConfigFromLocalFile();
            String assetYml = loadConfigFromAssets(context);
            
            // 对比下载的adflow文件与asset中adflow文件的版本号，取高的用
            JSONObject downloadConfig;
            try {
                downloadConfig = TextUtils.isEmpty(downloadYml) ? new JSONObject() : new JSONObject(downloadYml);
            } catch (Throwable ignored) {
                downloadConfig = new JSONObject();
            }
            
            JSONObject assetConfig;
            try {
                assetConfig = TextUtils.isEmpty(assetYml) ? new JSONObject() : new JSONObject(assetYml);
            } catch (Throwable ignored) {
                assetConfig = new JSONObject();
            }
            
            // A missing file, an unreadable file and a file without the version key all give an
            // empty version here. Each case falls back to the asset config, even when the asset is
            // empty as well.
            String downloadJsonConfigVersion = downloadConfig.optString("minimum_supported_sdk_version");
            String assetJsonConfigVersion = assetConfig.optString("minimum_supported_sdk_version");
            // 优先使用下载到内部存储的adflow文件
            if (TextUtils.isEmpty(downloadJsonConfigVersion)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM,
                                "getLocalAdFlowConfig, downloadJsonConfigVersion is empty,use asset adflow file");
                return assetConfig;
            }
            // 如果 downloadJsonConfigVersion >= assetJsonConfigVersion，则选用 download，否则使用asset
            
            int result = 0;
            // 拆分版本号（按点分割）
            String[] parts1 = downloadJsonConfigVersion.split("\\.");
            String[] parts2 = assetJsonConfigVersion.split("\\.");
            // Example: download "3.2" against asset "3.10" compares 3 with 3, then 2 with 10, so
            // result is -1 and the asset wins. "4.0" against "4" pads the missing part with 0 and
            // gives 0, which keeps the download.
            int maxLength = Math.max(parts1.length, parts2.length);
            for (int i = 0; i < maxLength; i++) {
                // 获取当前段的数字，不足部分补0
                int part1 = (i < parts1.length) ? Checks.parseInt(parts1[i], 0) : 0;
                int part2 = (i < parts2.length) ? Checks.parseInt(parts2[i], 0) : 0;
                // 比较当前段
                if (part1 != part2) {
                    result = (part1 < part2) ? -1 : 1;
                    break;
                }
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, compareVersionNames, result = " + result);
            // A tie keeps the downloaded config.
            if (result >= 0) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, use download adflow file");
                return downloadConfig;
            } else {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "getLocalAdFlowConfig, use asset adflow file");
                return assetConfig;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Builds the fixed path of the saved config, which may not exist yet. Returns null when the
     * persistent dir cannot be resolved, and readers treat that as no file.
     */
    private static File getAdFlowFinalFile() {
        try {
            return new File(FileCache.getPersistentDir(), "ad_flow_config.json");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] getAdFlowFinalFile Failed: " + e);
            return null;
        }
    }
    
    /**
     * Gives an empty string when there is no file or reading fails, so the caller gets no
     * exception from here.
     */
    private static String loadConfigFromLocalFile() {
        try {
            File file = getAdFlowFinalFile();
            return file == null || !file.exists() ? "" : StreamUtils.readToString(new FileInputStream(file));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "loadConfigFromLocalFile, failed, e = " + e);
            return "";
        }
    }
    
    /**
     * Any failure, including a missing asset, is logged and gives an empty string.
     */
    public static String loadConfigFromAssets(Context context) {
        try {
            // 打开文件
            InputStream is = context.getAssets().open("vallania/ad_flow_config.json");
            int size = is.available();  // 获取文件大小
            byte[] buffer = new byte[size];  // 创建字节数组
            is.read(buffer);  // 读取文件到缓冲区
            is.close();  // 关闭流
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // 捕获异常并打印日志
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, LogFormatter.format("loadConfigFromAssets, failed, e = ", e));
        }
        return "";
    }
    
    /**
     * The new version is only tested for equality with the stored one, not ordered against it, so
     * any different value, older or newer, starts a download. Failures are logged here and never
     * thrown.
     */
    public final void checkConfigUpdate(String newFileVersion,
                                  String newFileUrl) {
        try {
            // 1. 检查新的adflow文件url是否为空
            if (TextUtils.isEmpty(newFileUrl)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "adflow file url is empty, return");
                return;
            }
            
            // 当前本地的 adflow 文件版本
            String localConfigVersion = PrefKeys.adFlowConfigVersion.get();
            // 如果新版本号和本地保存的版本号相同，则无需再次下载
            if (TextUtils.equals(newFileVersion, localConfigVersion)) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "ad flow config in preference not change, return");
                return;
            }
            
            // 拉取adflow文件正在进行中，直接返回
            if (fetching) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "fetching ad flow config, return");
                return;
            }
            
            // 拉取 adflow 文件流程开始
            fetching = true;
            // The wall-clock start goes into the tracking event. The elapsedRealtime start, which
            // clock changes do not move, is passed to the callback together with the new version.
            long downloadConfigStartMillis = System.currentTimeMillis(); // 上报开始时间
            final long downloadConfigStartRealMillis = SystemClock.elapsedRealtime();
            
            TrackManager.getInstance().track(
                    new TrackEventData(null, "start_download_adflow")
                            .putData("start_time", downloadConfigStartMillis)
                            .putData("file_url", newFileUrl)
            );
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "checkConfigUpdate, download new adflow config");
            AdFlowDownloadCallback downloadCallback = new AdFlowDownloadCallback(this, downloadConfigStartRealMillis, newFileVersion);
            //下载url
            DownloadRequest request = (DownloadRequest) DownloadRequestRegistry.requests.get(newFileUrl);
            // A request already registered for this URL is reused, so the listener is attached to
            // it rather than to a newly built request.
            if (request == null) {
                // 从 url 下载新的 adflow 文件
                request = new DownloadRequest(newFileUrl);
            }
            AdFlowDownloadListener listener = new AdFlowDownloadListener(this, downloadCallback);
            request.start(listener);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdFlowFileManager] checkConfigUpdate Failed: ", e));
        }
    }
    
    /**
     * Replaces the saved config with the downloaded file and ends with an onFinished call. The
     * call carries the new file and an empty message on success, or null and a reason on failure.
     */
    public static void installDownloadedConfig(File downloadedConfigFile,
                                               AdFlowDownloadCallback downloadCallback) {
        try {
            // 将下载的文件替换 adflow 文件
            File oldAdFlowFile = getAdFlowFinalFile();
            // The old file is removed first so that the existence check below cannot pass on a
            // stale copy. The install only counts as successful if the saved file ends up named
            // ad_flow_config.json in the persistent dir.
            if (oldAdFlowFile != null) oldAdFlowFile.delete();
            FileUtils.saveToDir(downloadedConfigFile, FileCache.getPersistentDir());
            //获取adflow文件
            File newAdFlowFile = getAdFlowFinalFile();
            // 删除下载的文件
            downloadedConfigFile.delete();
            // The downloaded source was deleted just before this check, so it is gone whether or
            // not the install worked, unless an earlier step threw.
            if (newAdFlowFile == null || !newAdFlowFile.exists()) {
                downloadCallback.onFinished(null, "download ad flow config failed");
                return;
            }
            downloadCallback.onFinished(newAdFlowFile, "");
        } catch (Exception e) {
            downloadCallback.onFinished(null, "download ad flow config failed, e = " + e);
        }
    }

    /** checkConfigUpdate under the name the app setting callers use. */
    public final void update(String newFileVersion, String newFileUrl) { checkConfigUpdate(newFileVersion, newFileUrl); }

    /** The config AdFlowConfig parses: the downloaded one or the bundled asset, as text. */
    public static String loadAssetConfig() {
        // Returns an empty string when getLocalAdFlowConfig returns null. Otherwise the JSON is
        // written out again by toString, so the original file's formatting is not kept.
        JSONObject config = getLocalAdFlowConfig();
        return config == null ? "" : config.toString();
    }
}
