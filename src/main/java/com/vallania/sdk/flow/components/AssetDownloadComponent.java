/*
 * Downloads the assets an ad's configuration asks for (video files, zip archives) and blocks the
 * background thread until every awaited download has either succeeded or one has failed. execute
 * calls downloadAssets, which reports skips, cache hits and early failures at once and hands real
 * downloads to FileDownloadManager through an AssetDownloadRelayListener. execute also passes in
 * an AssetLatchCallback, which counts results down on a CountLatch shared through the component's
 * monitor. After the wait, execute records the outcome on the AdResponse, sends tracking events,
 * updates the database on failure and reports through finishComponent.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.download.DownloadCache;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.UnzipResult;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetaData;
import com.vallania.sdk.base.common.metadata.MemoryInfoTask;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.util.CountLatch;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AssetDownloadComponent：按配置下载广告资源（如视频 / zip），并等待需要完成的资源结束。
 */
@SceneComponent(value = "asset_download", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AssetDownloadComponent extends BaseComponent {

    /**
     * Set at the start of execute; finishComponent and the tracking calls in downloadAssets read
     * it from here rather than from a parameter.
     */
    public ComponentContext context;
    /**
     * Created only after downloadAssets returns; awaited successes reported before then are held in
     * earlySuccessCount and applied when it is created. Whoever drains it sets released so that
     * late successes skip counting down.
     */
    public CountLatch downloadLatch = null;
    /**
     * Guarded by this component's monitor. AssetLatchCallback increments it while downloadLatch is
     * still null, and execute replays it as count-downs on the new latch.
     */
    public int earlySuccessCount = 0;
    /**
     * Base time, from elapsedRealtime, for the duration reported in the m_download_end event.
     */
    public long downloadStartTime;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject params) {
        this.sceneParams = params;
        try {
            VallaniaLog.logDuration(35);
            this.context = context;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start");
            // Without an AdResponse there is no ad type to pick asset configs from, so the
            // component fails at once.
            AdResponse adResponse = (AdResponse) context.get("adResponse");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, adResponse = " + adResponse);
            if (adResponse == null) {
                finishComponent(callback, false,
                        ComponentError.createCustomInternalMsg(
                                ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                                "adResponse is null in context when download asset, Component failed!"));
                return;
            }
            // Taken before any download starts, so the m_download_end duration covers cache
            // checks, unzips and the wait.
            downloadStartTime = SystemClock.elapsedRealtime();
            VallaniaLog.logDuration(36);
            // These three references are shared with the AssetLatchCallback. Only the first
            // failure sets them, because the callback uses compareAndSet on firstError.
            AtomicReference<Exception> firstError = new AtomicReference<>(null);
            AtomicReference<String> failedUrl = new AtomicReference<>("");
            AtomicReference<String> failedErrorMessage = new AtomicReference<>("");
            try {
                // The return value counts only awaited downloads actually started; skipped or
                // cached assets are not counted.
                int totalTasks = downloadAssets(context, adResponse,
                        new AssetLatchCallback(this, firstError, failedUrl, failedErrorMessage));

                // With zero awaited tasks there is nothing to wait for, and status depends only on
                // whether a failure was already recorded during downloadAssets.
                if (totalTasks > 0) {
                    // Created under the lock onResult takes, so no result is lost: held successes
                    // count down here, and a failure already recorded drains it at once.
                    synchronized (this) {
                        downloadLatch = new CountLatch(totalTasks);
                        // Example: three awaited downloads, one of which finished before
                        // downloadAssets returned, gives earlySuccessCount 1; the latch is built
                        // with 3 and counted down once, leaving 2 to wait for.
                        for (int i = earlySuccessCount; i > 0; i--) {
                            downloadLatch.countDownLatch.countDown();
                        }
                        // A failure reported while downloadLatch was still null only set
                        // firstError and could not release anything, so the release is done here
                        // instead.
                        if (firstError.get() != null) {
                            downloadLatch.releaseAll();
                        }
                    }
                    downloadLatch.countDownLatch.await();
                }
            } catch (Exception e) {
                // An interrupted wait lands here and is recorded as a failure.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadExpRef Failed: " + e);
                // compareAndSet keeps a download failure recorded earlier as the reported cause,
                // ahead of this exception.
                firstError.compareAndSet(null, e);
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that was cleared when await threw, so code
                    // further up the thread can still see it.
                    Thread.currentThread().interrupt();
                }
            } finally {
                // 释放所有等待
                CountLatch latch = downloadLatch;
                if (latch != null && latch.countDownLatch.getCount() >= 0) {
                    // Marking released first means any result that arrives after this point skips
                    // its count-down under the lock in AssetLatchCallback.
                    latch.released = true;
                    while (latch.countDownLatch.getCount() > 0) {
                        latch.countDownLatch.countDown();
                    }
                }
            }

            // 汇总结果
            VallaniaLog.logDuration(38);

            Exception firstException = firstError.get();
            VallaniaLog.logDuration(39);

            // Only results of completeOnProgress assets reach firstError, so a failed non-awaited
            // asset does not fail the component.
            boolean status = firstException == null;

            trackDownloadEnd(context, status, adResponse, failedUrl.get(), failedErrorMessage.get());

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent], Component Finished, isComponentSuccess = " + status);

            // Status 1 is written on success and 2 on failure.
            adResponse.setStatus(status ? 1 : 2);

            VallaniaLog.logDuration(40);

            // 更新数据库状态
            if (!status) {
                // The database provider is created lazily on the shared manager the first time a
                // failure needs it.
                ApiProviderManager manager = ApiProviderManager.getInstance();
                if (manager.databaseProvider == null) {
                    manager.databaseProvider = new DatabaseApiProvider();
                }
                // Passes the same code 2 that was just set on the AdResponse as its failure
                // status.
                manager.databaseProvider.invoke("update", Integer.valueOf(2), null, context, true, null);
                VallaniaLog.logDuration(41);
            }

            DeviceMetaData deviceMetaData = MetadataHolder.instance.deviceMetaData;
            // Refreshes device memory info on the thread pool, whatever the download outcome.
            ThreadPoolManager.execute(new MemoryInfoTask(deviceMetaData), "ZMDeviceMetaData-updateDeviceMemoryInfo");

            ComponentError error = firstException == null
                    ? null
                    : ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "download Exp " + firstException.getMessage());

            finishComponent(callback, status, error);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to download assets", e);
            finishComponent(callback, false,
                    ComponentError.createCustomInternalMsg(
                            ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                            "Failed to download assets " + e.getMessage()));
        }
    }

    /**
     * Stores "finish" under load_campaign_status before notifying. If notifyResult throws, it is
     * called once more with a failure built from that exception.
     */
    public final void finishComponent(MainThreadCallback callback, boolean isSuccess, ComponentError error) {
        try {
            ComponentContext context = this.context;
            if (context != null) {
                context.put("load_campaign_status", "finish");
            }
            notifyResult(callback, isSuccess, error, this.context);
        } catch (Exception e) {
            notifyResult(callback, false,
                    ComponentError.createCustomInternalMsg(
                            ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                            "Failed to callBack " + e.getMessage()),
                    this.context);
        }
    }

    /**
     * Sends load_lifecycle for both outcomes, load_ready only on success, and m_download_end with
     * the duration measured from downloadStartTime. Any exception, including a missing
     * loadStartTime value, is only logged.
     */
    public final void trackDownloadEnd(ComponentContext context, boolean isSuccess, AdResponse adResponse, String failUrl, String failedErrorMessage) {
        try {
            TrackManager.getInstance().track(new TrackEventData(adResponse, context, "load_lifecycle").putData("site", isSuccess ? "asset_download_success" : "asset_download_failed"));
            if (isSuccess) {
                // With a null context loadStartTime is 0, and load_ready then reports a duration
                // of 0 instead of time since boot.
                long loadStartTime = context == null ? 0 : (Long) context.get("loadStartTime");
                TrackManager.getInstance().track(new TrackEventData(adResponse, context, "load_ready").putData("duration", loadStartTime == 0 ? 0 : SystemClock.elapsedRealtime() - loadStartTime));
            }
            TrackEventData event = new TrackEventData(adResponse, context, "m_download_end")
                    .putData("duration", SystemClock.elapsedRealtime() - downloadStartTime)
                    .putData("status", isSuccess ? "success" : "failed");
            // The url and error_msg fields come from the first recorded failure and are sent only
            // when they are non-empty.
            if (!isSuccess) {
                if (!TextUtils.isEmpty(failUrl)) {
                    event.putData("url", failUrl);
                }
                if (!TextUtils.isEmpty(failedErrorMessage)) {
                    event.putData("error_msg", failedErrorMessage);
                }
            }
            TrackManager.getInstance().track(event);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  trackDownloadEnd Failed: ", e));
        }
    }

    /**
     * Starts a download for each configured asset and returns how many awaited
     * (completeOnProgress) downloads went to FileDownloadManager; execute waits for exactly that
     * many. Returns 0 when context is null, when no config matches the ad type, or when the config
     * yields no tasks. Skips, cache hits and early failures are reported through the callback
     * before this returns; skips and cache hits are not counted, so they report completeOnProgress
     * false and never count down the latch.
     */
    public final int downloadAssets(ComponentContext context, AdResponse adResponse, AssetLatchCallback downloadAssetCallback) {
        if (context == null) return 0;
        String adType = adResponse.getAdType();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                StringUtils.concat("    >> [AssetDownloadComponent] 广告类型: ", adType));

        // Picks the asset configs that match the ad type from the context's JSON data; a null or
        // empty result means there is nothing to download.
        JSONArray configArray = DownloadChecker.resolveAssetTypes(adType, context.jsonData);
        if (configArray == null || configArray.length() == 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 未找到资源类型配置，跳过下载");
            return 0;
        }

        ArrayList<AssetType> tasks = AssetType.toAssetTypes(adResponse, configArray);
        int completeCount = 0;
        if (tasks.isEmpty()) return completeCount;

        // Uses the component's field, which execute has already set to the same context passed in.
        ComponentContext ctx = this.context;
        try {
            TrackManager.getInstance().track(new TrackEventData(adResponse, ctx, "m_download_start")
                    .putData("start_downloading_asset", "start downloading asset")
                    .putData("start_downloading_time", Long.valueOf(System.currentTimeMillis())));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AssetDownloadComponent]  trackDownloadStart Failed: ", e));
        }

        for (AssetType store : tasks) {
            if (store == null) continue;

            try {
                // Each AssetType carries the resolved value (usually a URL), its type, the minimum
                // progress to treat as complete, whether it is awaited, and whether it may be
                // empty.
                Object field = store.value;
                String assetType = store.type;
                int completeProgress = store.minProgress;
                boolean completeOnProgress = store.completeOnProgress;
                boolean allowEmpty = store.nullable;
                String fieldName = store.json.optString("field");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, field = " + field);

                // Null, empty and whitespace-only strings all count as empty. A non-string value
                // is not empty here but is rejected by the next check.
                boolean fieldEmptyOrNull = field == null
                        || (field instanceof String && TextUtils.isEmpty(((String) field).trim()));
                if (fieldEmptyOrNull) {
                    // A hybrid template may have no video, so an empty video is reported as a
                    // success that is not awaited.
                    if (TextUtils.equals(assetType, "video")
                            && HybridTemplateRules.isHybridTemplate(adResponse)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] empty video skipped for webOnly");
                        downloadAssetCallback.onResult(true, false, "", 100);
                        continue;
                    }

                    if (allowEmpty) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] field is empty but nullable=true, skip download");
                        downloadAssetCallback.onResult(true, false, "", 100);
                        continue;
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] field is empty and nullable=false, mark failed");
                        String err = "field is empty and nullable=false, field = " + field;
                        // An empty required asset is reported as a failure. When it is awaited,
                        // break stops starting further assets, and the count of downloads already
                        // started is still returned.
                        downloadAssetCallback.onResult(false, completeOnProgress, "", buildException(err, fieldName, null));
                        if (completeOnProgress) break;
                        continue;
                    }
                }

                // Catches values that are present but not strings, such as a number or JSON object
                // in the config field.
                boolean checkValue = field != null && field instanceof String && !TextUtils.isEmpty(((String) field).trim());
                if (!checkValue) {
                    String error = "field is not valid, field = " + field;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, field is not valid, continue");
                    downloadAssetCallback.onResult(false, completeOnProgress, "", buildException(error, fieldName, null));
                    // 如果是 completeOnProgress，视为组件立即结束
                    if (completeOnProgress) return completeCount;
                    continue;
                }
                // Both flags are passed to the AssetCompletionCallback. downloadFinished is also
                // used by the relay listener with compareAndSet, so that only one final result is
                // reported per download.
                final AtomicBoolean downloadFinished = new AtomicBoolean(false);
                final AtomicBoolean canCallbackWhenProgressing = new AtomicBoolean(true);
                String request = (String) field;

                try {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, request, url = " + request);

                    // zip 已有解压缓存时跳过下载
                    if (TextUtils.equals(assetType, "zip")) {
                        // An archive already unpacked under its unzip key needs neither a download
                        // nor an unzip.
                        if (DownloadCache.isUnzipped(DownloadCache.getUnzipKey(request))) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] unzip cache hit, skip download, url = " + request);
                            downloadAssetCallback.onResult(true, false, request, 100);
                            continue;
                        }
                    }

                    // check cache
                    if (FileCache.checkExistCache(100, request)) {
                        File file = FileCache.getCacheFile(request);
                        if (file != null && file.exists()) {
                            if (!TextUtils.equals(assetType, "zip")) {
                                downloadAssetCallback.onResult(true, false, request, 100);
                                continue;
                            }
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip download cache hit, start unzip, url = " + request + "   cacheFile = " + file.getAbsolutePath());
                            // Unzips synchronously on this thread; on failure the error code and
                            // message are carried into the reported exception.
                            final UnzipResult unzipResult = DownloadCache.instance.unzip(file, request);
                            if (unzipResult.success) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip success from download cache, url = " + request + "   dir = " + unzipResult.dir);
                                downloadAssetCallback.onResult(true, false, request, 100);
                                continue;
                            }
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] zip unzip failed from download cache, url = " + request
                                    + "   errorCode = " + unzipResult.errorCode
                                    + "   errorMessage = " + unzipResult.errorMessage);
                            String error = unzipResult.errorCode;
                            String errorMessage = unzipResult.errorMessage;
                            downloadAssetCallback.onResult(false, completeOnProgress, request,
                                    buildException("unzip failed, url = " + request + ", errorCode = " + error + ", errorMessage = " + errorMessage, fieldName, null));
                            if (completeOnProgress) return completeCount;
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while checking the caches or unzipping fails this asset, and
                    // an awaited asset ends the whole loop.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] start, check cache Exception, e = " + e);
                    downloadAssetCallback.onResult(false, completeOnProgress, "",
                            buildException("check cache Exception, field = " + field + "   e = " + e, fieldName, null));
                    if (completeOnProgress) return completeCount;
                    continue;
                }

                // The count is taken just before the download is handed off. A result delivered
                // during downloadFile therefore finds downloadLatch null and is stored in
                // earlySuccessCount, not lost.
                if (completeOnProgress) completeCount += 1;

                AssetCompletionCallback downloadCallback = new AssetCompletionCallback(this, completeProgress,
                        downloadFinished, canCallbackWhenProgressing, downloadAssetCallback, completeOnProgress, fieldName);
                FileDownloadManager.downloadFile(request, new AssetDownloadRelayListener(downloadCallback, assetType, request));
            } catch (Exception e) {
                // An exception for one asset is only logged, and the loop moves on to the next
                // asset.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [AssetDownloadComponent]  assetType traverse Failed: ", e));
            }
        }

        return completeCount;
    }

    /**
     * Appends the config field name when present, e.g. msg "unzip failed" with field "video_url"
     * becomes "unzip failed, config_field = video_url"; e, if given, becomes the cause.
     */
    public static Exception buildException(String msg, String field, Exception e) {
        if (!TextUtils.isEmpty(field)) {
            msg += ", config_field = " + field;
        }
        if (e != null) {
            return new Exception(msg, e);
        }
        return new Exception(msg);
    }

    public interface DownloadCallback {
    }

    public interface DownloadAssetCallback {
    }
}
