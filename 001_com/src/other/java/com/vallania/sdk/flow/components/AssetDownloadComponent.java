/*
 * Runs as a background flow step that downloads the creative assets listed in the flow config for
 * the ad in the context, then blocks until every gating asset is ready or one gating asset fails.
 * execute asks downloadAssets to start the work. downloadAssets resolves each asset from the unzip
 * cache, the file cache or FileDownloadManager, reports each outcome through
 * DownloadAssetCallback, and returns how many network downloads must still report success. execute
 * then builds a CountDownGate of that size in downloadLatch, which it shares with the callbacks
 * under gateLock. It waits on that gate, records tracking metrics, sets the ad response status and
 * reports through notifyFinished.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.UnzipResult;
import com.vallania.sdk.base.common.download.ZipUtils;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.NetworkTypeHelper;
import com.vallania.sdk.base.common.util.AdAssetUtils;
import com.vallania.sdk.base.common.util.CountDownGate;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridChecker;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.ComponentCallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the asset_download scene component in background thread mode; execute blocks its
 * thread while it waits for downloads.
 */
@SceneComponent(value = "asset_download", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AssetDownloadComponent extends BaseComponent {

    /**
     * Elapsed-realtime timestamp taken once adResponse is found; trackDownloadEnd subtracts it to
     * report the m_download_end duration.
     */
    public long startTime;
    /**
     * Flow context of the current execute call. notifyFinished writes the finish status into it
     * and downloadAssets uses it for the m_download_start event, so it is set before downloads
     * begin.
     */
    public FlowContext context;

    /**
     * Converts a recorded download failure into the component error and attaches the failing
     * config JSON and URL as extras. If building the extras throws, it falls back to an error
     * carrying only the code and message.
     */
    public static ComponentError toComponentError(AssetDownloadResult result) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("config", result.json);
            map.put("url", result.extra);
            return ComponentError.createWithExtra(result.code, result.message, map);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] createComponentError Failed: " + t);
        }
        return ComponentError.createCustomInternalMsg(result.code, result.message);
    }

    /**
     * Starts the downloads, waits for the gating ones, then tracks, updates the ad status and
     * reports through notifyFinished. Any unexpected exception becomes a
     * LOAD_FAILED_INTERNAL_ERROR result.
     */
    @Override
    public final void execute(FlowContext context, ComponentCallbackWrapper callback, JSONObject config) {
        this.config = config;
        try {
            VallaniaLog.logDuration(35);
            this.context = context;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start");
            // Without the ad response there is nothing to resolve assets from, so the step fails
            // before any download starts.
            AdResponse adResponse = (AdResponse) context.get("adResponse");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, adResponse = " + adResponse);
            if (adResponse == null) {
                notifyFinished(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                        "AssetDownload adResponse is null in context"));
                return;
            }
            startTime = SystemClock.elapsedRealtime();
            VallaniaLog.logDuration(36);
            // Holds the first gating failure only. It stays null when every gating asset succeeds,
            // and execute later reads that as overall success.
            AtomicReference<AssetDownloadResult> downloadFailureRef = new AtomicReference<>(null);
            // Gating successes from download threads that arrive before the gate exists are held
            // here and counted down once it is built.
            final Object gateLock = new Object();
            final AtomicInteger earlySuccessCount = new AtomicInteger(0);
            // Successes reported on this thread while downloadAssets runs include cache hits and
            // skipped fields. The returned count leaves those out, so they must not be queued as
            // early successes.
            final Thread executeThread = Thread.currentThread();
            try {
                int totalCount = downloadAssets(context, adResponse, new DownloadAssetCallback() {
                    @Override
                    public void onResult(boolean success,
                                         boolean completeOnProgress,
                                         String url,
                                         AssetDownloadResult result) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] onResult : " + success + "  completeOnProgress = " + completeOnProgress + "  url = " + url);
                        VallaniaLog.logDuration(37);
                        // Only assets marked completeOnProgress affect the gate or the outcome;
                        // both successes and failures of other assets are ignored here.
                        if (!completeOnProgress) {
                            return;
                        }

                        try {
                            if (success) {
                                // gateLock makes the null check of downloadLatch and the
                                // count-down atomic with the gate's creation. A success that races
                                // with construction is therefore counted exactly once, either as
                                // an early success or on the gate.
                                synchronized (gateLock) {
                                    if (downloadLatch == null) {
                                        if (Thread.currentThread() != executeThread) {
                                            earlySuccessCount.incrementAndGet();
                                        }
                                    } else if (!downloadLatch.released) {
                                        downloadLatch.latch.countDown();
                                    }
                                }
                                return;
                            }
                            // A failure without detail still needs a non-null entry, because a
                            // null failure reference means success.
                            if (result == null) {
                                result = new AssetDownloadResult(
                                        ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION,
                                        "asset download failed without result detail",
                                        "",
                                        url);
                            }
                            // compareAndSet keeps the first failure; failures reported later by
                            // other assets are dropped.
                            downloadFailureRef.compareAndSet(null, result);
                            // Releasing wakes the waiting execute thread at once instead of
                            // waiting for the remaining downloads. If the gate does not exist yet,
                            // execute checks the recorded failure after building it.
                            if (downloadLatch != null) {
                                downloadLatch.releaseAll();
                            }
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadFailureRef onResult Failed: " + e);
                        }
                    }
                });
                // A count of zero means no network download gates completion, for example because
                // all gating assets were cache hits. No gate is built and nothing waits.
                if (totalCount > 0) {
                    synchronized (gateLock) {
                        downloadLatch = new CountDownGate(totalCount);
                        // Replays successes that arrived before the gate existed. Example:
                        // totalCount 3 with two early successes leaves a count of 1, so only one
                        // more success is awaited.
                        for (int i = earlySuccessCount.get(); i > 0; i--) {
                            downloadLatch.latch.countDown();
                        }
                    }
                    // A failure recorded before the gate existed could not release it, so the wait
                    // is skipped here.
                    if (downloadFailureRef.get() != null) {
                        downloadLatch.releaseAll();
                    } else {
                        // Blocks until every counted download reports success or a failure
                        // callback releases the gate.
                        downloadLatch.latch.await();
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadFailureRef Failed: " + e);
                // An exception while starting downloads or waiting becomes an internal error. If a
                // download failure was already recorded, that earlier failure is kept instead.
                downloadFailureRef.compareAndSet(null, new AssetDownloadResult(
                        ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                        "AssetDownload wait failed, " + DownloadError.exception(e).getMessage(),
                        "",
                        ""));
            } finally {
                // Releases the gate on every exit path, so callbacks that arrive later find it
                // released and stop counting down.
                if (downloadLatch != null && downloadLatch.latch.getCount() >= 0) {
                    downloadLatch.releaseAll();
                }
            }

            VallaniaLog.logDuration(38);

            AssetDownloadResult result = downloadFailureRef.get();
            VallaniaLog.logDuration(39);
            // Success is judged only by the absence of a gating failure.
            boolean success = result == null;
            trackDownloadEnd(context, adResponse, result);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], Component Finished, isComponentSuccess = " + success);
            // Status code 1 is set when all gating assets succeeded, 2 otherwise.
            adResponse.setStatus(success ? 1 : 2);
            VallaniaLog.logDuration(40);
            if (!success) {
                ApiProviderManager manager = ApiProviderManager.getInstance();
                // On failure the API provider is created lazily if none is installed. It is then
                // asked to run update with 2, matching the failed status set above.
                if (manager.apiProvider == null) {
                    manager.apiProvider = new DatabaseApiProvider();
                }
                manager.apiProvider.execute("update", 2, null, context, true, null);
                VallaniaLog.logDuration(41);
            }
            // Device memory info is refreshed on the task executor so the refresh does not delay
            // the result.
            TaskExecutor.execute(NetworkTypeHelper.INSTANCE.deviceMetaData::updateDeviceMemoryInfo,
                    "ZMDeviceMetaData-updateDeviceMemoryInfo");
            // On failure, the first recorded gating failure becomes the reported error.
            notifyFinished(callback, success, result == null ? null : toComponentError(result));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to download assets", e);
            notifyFinished(callback, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "AssetDownload failed to download assets, " + DownloadError.exception(e).getMessage()));
        }
    }

    /**
     * Marks the campaign load as finished in the context, then dispatches the result. If
     * dispatching throws, a second dispatch reports failure with that exception's message; if that
     * also throws, it is only logged, so no Exception leaves this method.
     */
    public final void notifyFinished(ComponentCallbackWrapper callback, boolean isSuccess, ComponentError error) {
        try {
            if (context != null) {
                context.put("load_campaign_status", "finish");
            }
            dispatchResult(callback, isSuccess, error, context);
        } catch (Exception callbackException) {
            ComponentError fallback = ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "AssetDownload failed to callBack, " + DownloadError.exception(callbackException).getMessage());
            try {
                dispatchResult(callback, false, fallback, context);
            } catch (Throwable fallbackCallbackException) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] fallback callback Failed: " + fallbackCallbackException);
            }
        }
    }

    /**
     * Emits up to three metrics: load_lifecycle with a success or failure site, load_ready on
     * success, and m_download_end. On failure, m_download_end also carries the error code, URL,
     * message and config. Tracking exceptions are logged and swallowed, so they never change the
     * component's result.
     */
    public final void trackDownloadEnd(FlowContext context, AdResponse adResponse, AssetDownloadResult result) {
        try {
            boolean success = result == null;
            TrackManager.getInstance().trackMetric(new TrackEvent(adResponse, context, "load_lifecycle")
                    .put("site", success ? "asset_download_success" : "asset_download_failed"));
            if (success) {
                // With no context, or a zero loadStartTime, the load_ready duration is reported as
                // 0.
                long loadStartTime = context == null ? 0L : (Long) context.get("loadStartTime");
                TrackManager.getInstance().trackMetric(new TrackEvent(adResponse, context, "load_ready").put(
                        "duration", loadStartTime == 0L ? 0L : SystemClock.elapsedRealtime() - loadStartTime));
            }
            TrackEvent event = new TrackEvent(adResponse, context, "m_download_end")
                    .put("duration", SystemClock.elapsedRealtime() - startTime)
                    .put("status", success ? "success" : "failed");
            if (!success) {
                event.put("error_code", result.code).put("url", result.extra).put("error_msg", result.message);
                event.putJson("config", result.json);
            }
            TrackManager.getInstance().trackMetric(event);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  trackDownloadEnd Failed: " + e);
        }
    }

    // Counts down the assets that complete on progress; released early on the first failure.
    public CountDownGate downloadLatch = null;

    /**
     * Empty marker type implemented by AssetDownloadProgressCallback.
     */
    public interface DownloadCallback {
    }

    /**
     * Receives outcomes per asset: a success flag, whether the asset gates completion, its URL
     * (empty when there is none) and failure detail, which every success call passes as null.
     */
    public interface DownloadAssetCallback {
        void onResult(boolean success, boolean completeOnProgress, String url, AssetDownloadResult result);
    }

    /**
     * Starts the downloads of the configured assets and returns how many of them gate the component's completion.
     */
    public final int downloadAssets(FlowContext context, AdResponse adResponse, DownloadAssetCallback callback) {
        // With no context nothing is started and 0 is returned, so execute does not wait.
        if (context == null) {
            return 0;
        }
        String adType = adResponse.getAdType();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 广告类型: " + adType);

        // Asset config is looked up by ad type in the flow config. A missing or empty array means
        // nothing is downloaded and execute finishes without waiting.
        JSONArray configAssetArray = AdAssetUtils.getAssetConfigArray(adType, context.config);
        if (configAssetArray == null || configAssetArray.length() == 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 未找到资源类型配置，跳过下载");
            return 0;
        }

        // Asset entries are built from the ad response and the config array; an empty list also
        // returns 0.
        ArrayList<AssetType> assetTypeList = AssetType.toAssetTypes(adResponse, configAssetArray);
        if (assetTypeList.isEmpty()) {
            return 0;
        }
        try {
            // The start event uses the component's stored context, which execute sets to the same
            // object before calling this method.
            FlowContext trackContext = this.context;
            TrackManager.getInstance().trackMetric(new TrackEvent(adResponse, trackContext, "m_download_start")
                    .put("start_downloading_asset", "start downloading asset")
                    .put("start_downloading_time", System.currentTimeMillis()));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  trackDownloadStart Failed: " + e);
        }


        // Counts only gating assets handed to FileDownloadManager. Cache hits, skipped fields and
        // early failures are reported synchronously and never counted, which matches execute
        // ignoring successes on its own thread.
        int downloadCount = 0;
        for (AssetType assetType : assetTypeList) {
            if (null == assetType) {
                continue;
            }
            try {
                Object fieldValue = assetType.value;
                String fieldType = assetType.type;
                int fieldProgress = assetType.progress;
                boolean isComplete = assetType.completeOnProgress;
                boolean nullable = assetType.nullable;
                String valueString = toLogString(fieldValue);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, field = " + valueString);

                // An empty video is accepted when the ad is web only, and an empty nullable field
                // is accepted. Any other empty field fails.
                if (isFieldEmpty(assetType.value)) {
                    if (TextUtils.equals(fieldType, "video") && HybridChecker.isWebOnly(adResponse)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] empty video skipped for webOnly");
                        callback.onResult(true, isComplete, "", null);
                    } else if (nullable) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] field is empty but nullable=true, skip download");
                        callback.onResult(true, isComplete, "", null);
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] field is empty and nullable=false, mark failed");
                        callback.onResult(false, isComplete, "",
                                AssetDownloadResult.fromConfig(ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_FIELD_INVALID,
                                        "field is empty and nullable=false", assetType, ""));
                        // A gating failure stops the loop, so no further assets are started.
                        if (isComplete) {
                            break;
                        }
                    }
                    continue;
                }

                // An invalid field fails and reports its value as the URL when it is a string,
                // otherwise an empty URL.
                if (!assetType.isValid()) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, field is not valid, continue");
                    String url = fieldValue instanceof String ? (String) fieldValue : "";
                    callback.onResult(false, isComplete, url,
                            AssetDownloadResult.fromConfig(ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_FIELD_INVALID,
                                    "field is not valid, field = " + valueString, assetType, url));
                    if (isComplete) {
                        break;
                    }
                    continue;
                }

                // Per-asset flags shared with the progress callback. isFinished limits each asset
                // to one result, and canProgress lets progress events finish the asset early until
                // a video is found unplayable.
                AtomicBoolean isFinished = new AtomicBoolean(false);
                AtomicBoolean canProgress = new AtomicBoolean(true);
                String fileUrl;
                try {
                    // A value that is not a String throws here and is handled below as a
                    // cache-check failure.
                    fileUrl = (String) fieldValue;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, request, url = " + fileUrl);
                    // A zip whose unzip directory is already valid needs neither a download nor an
                    // unzip.
                    if (TextUtils.equals(fieldType, "zip") && ZipUtils.isUnzipValid(ZipUtils.getUnzipDir(fileUrl))) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] unzip cache hit, skip download, url = " + fileUrl);
                        callback.onResult(true, isComplete, fileUrl, null);
                        continue;
                    }
                    // A cached download is reused when its file still exists: non-zip assets
                    // succeed at once, and zips are first unzipped from the cache file. A cache
                    // entry whose file is gone falls through to a fresh download.
                    if (FileCache.hasCache(fileUrl)) {
                        File cacheFile = FileCache.getCacheFile(fileUrl);
                        if (cacheFile != null && cacheFile.exists()) {
                            if (!TextUtils.equals(fieldType, "zip")) {
                                callback.onResult(true, isComplete, fileUrl, null);
                                continue;
                            }
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip download cache hit, start unzip, url = " + fileUrl + "   cacheFile = " + cacheFile.getAbsolutePath());
                            UnzipResult uncompressResult = ZipUtils.INSTANCE.unzip(fileUrl, cacheFile);
                            if (uncompressResult.success) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip success from download cache, url = " + fileUrl + "   dir = " + uncompressResult.dir);
                                callback.onResult(true, isComplete, fileUrl, null);
                                continue;
                            }
                            // The unzip result's error fields are read inside try blocks, with
                            // fallbacks if reading throws.
                            String errorCode;
                            try {
                                errorCode = uncompressResult.errorCode;
                            } catch (Throwable t) {
                                errorCode = "UNZIP_FAILED";
                            }
                            String errorMessage;
                            try {
                                errorMessage = uncompressResult.errorMessage;
                            } catch (Throwable t) {
                                errorMessage = DownloadError.exception(t).getMessage();
                            }
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip failed from download cache, url = " + fileUrl + "   errorCode = " + errorCode + "   errorMessage = " + errorMessage);
                            callback.onResult(false, isComplete, fileUrl,
                                    AssetDownloadResult.fromConfig(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                                            "AssetDownload unzip failed, errorCode=" + errorCode + ", errorMessage=" + errorMessage,
                                            assetType, fileUrl));
                            if (isComplete) {
                                break;
                            }
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while checking the caches fails this asset with
                    // LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, check cache Exception, e = " + e);
                    String url = fieldValue instanceof String ? (String) fieldValue : "";
                    callback.onResult(false, isComplete, url,
                            AssetDownloadResult.fromConfig(ComponentError.LOAD_FAILED_ASSET_DOWNLOAD_EXCEPTION,
                                    "check cache exception: " + DownloadError.exception(e).getMessage(),
                                    assetType, url));
                    if (isComplete) {
                        break;
                    }
                    continue;
                }

                // The count is raised only here, just before the download starts. It therefore
                // equals the number of success callbacks execute waits for from download threads.
                if (isComplete) {
                    downloadCount++;
                }
                // The progress callback owns this asset's flags and forwards at most one outcome
                // to callback; the file listener adapts FileDownloadManager events to it.
                AssetDownloadProgressCallback downloadCallback = new AssetDownloadProgressCallback(this, fieldProgress,
                        isFinished, canProgress, callback, isComplete, assetType);
                FileDownloadManager.downloadFile(fileUrl, new AssetDownloadFileListener(
                        downloadCallback, fieldType, fileUrl));
            } catch (Exception e) {
                // A failure while building or starting one asset is only logged, and the loop
                // moves on to the next asset.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  assetType traverse Failed: " + e);
            }
        }
        return downloadCount;
    }

    /**
     * String.valueOf calls the value's toString, which may throw; the class simple name is used
     * instead.
     */
    private static String toLogString(Object value) {
        try {
            return String.valueOf(value);
        } catch (Throwable t) {
            return value == null ? "null" : value.getClass().getSimpleName();
        }
    }

    /**
     * Null and blank or whitespace-only strings are empty; any non-string value counts as present.
     * Example: "  " is empty, but the integer 0 is not.
     */
    private static boolean isFieldEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        return TextUtils.isEmpty(((String) value).trim());
    }

}
