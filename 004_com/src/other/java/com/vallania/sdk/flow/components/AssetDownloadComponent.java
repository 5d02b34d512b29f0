/*
 * Downloads the assets configured for an ad's type and holds the component until every required
 * one is usable or one fails. start takes the AdResponse from the context and calls downloadAssets
 * to launch the downloads. It then waits on a DownloadSync latch sized by the number of required
 * downloads started. Per-asset results flow from FileDownloadManager through
 * AssetDownloadRelayListener and AssetCompletionCallback into AssetLatchCallback, which counts the
 * latch down or records the first exception and drains it. Both sides lock this component around
 * downloadSync and earlySuccessCount. After the wait, start tracks the outcome, sets the response
 * status and reports through finishComponent.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.common.util.DownloadSync;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

@SceneComponent(value = "asset_download" , threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AssetDownloadComponent extends BaseComponent {

    /**
     * Created only after downloadAssets reports at least one pending required download; the result
     * callbacks read it to count down or to cancel. Required successes reported before it exists
     * are held in earlySuccessCount and applied when it is created.
     */
    public DownloadSync downloadSync = null;
    /**
     * Required successes seen while downloadSync is still null; start applies them once, under the
     * component's lock, when it creates the latch.
     */
    public int earlySuccessCount = 0;
    /**
     * Elapsed realtime when downloading begins; trackDownloadEnd measures the m_download_end
     * duration from it.
     */
    public long startTime;
    /**
     * Set by start before downloadAssets runs. downloadAssets reads this field rather than its
     * parameter for tracking, and finishComponent writes the finish status into it.
     */
    public ComponentContext context;

    @Override
    public final void start(ComponentContext context, CallbackWrapper callbackWrapper, JSONObject sceneConfig) {

        this.sceneJson = sceneConfig;
        try {

            VallaniaLog.logDuration(35);
            this.context = context;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start");

            AdResponse adResponse = (AdResponse) context.get("adResponse");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, adResponse = "+adResponse);
            // Without a response there is nothing to download, so the component fails before any
            // tracking.
            if (adResponse == null) {
                finishComponent(callbackWrapper, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "adResponse is null in context when download asset, Component failed!"));
                return;
            }

            startTime = SystemClock.elapsedRealtime();
            VallaniaLog.logDuration(36);
            // Shared with AssetLatchCallback. It holds the first failure from any required asset
            // or from the wait itself, and whether it is null alone decides success.
            final AtomicReference<Exception> downloadExpRef = new AtomicReference<>(null);
            try {
                // Downloads run asynchronously, so results may arrive before this returns. A
                // reqCount of 0 means nothing required is pending, and start goes straight to
                // reporting.
                int reqCount = downloadAssets(context, adResponse, new AssetLatchCallback(this, downloadExpRef));
                if (reqCount > 0) {
                    // Created under the lock onResult takes: held successes count down here, and a
                    // required failure already recorded drains it at once.
                    synchronized (this) {
                        downloadSync = new DownloadSync(reqCount);
                        // Example: reqCount 3 with two required assets already successful leaves
                        // the latch at 1, so await waits only for the third.
                        for (int i = earlySuccessCount; i > 0; i--) {
                            downloadSync.latch.countDown();
                        }
                        if (downloadExpRef.get() != null) {
                            downloadSync.cancelled = true;
                            while (downloadSync.latch.getCount() > 0) {
                                downloadSync.latch.countDown();
                            }
                        }
                    }
                    // Blocks this background thread until each required download counts down or a
                    // failure drains the latch.
                    downloadSync.latch.await();
                }
            } catch (Exception downloadExp) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadExpRef Failed: " + downloadExp);
                // compareAndSet keeps an earlier download failure in preference to this exception.
                downloadExpRef.compareAndSet(null, downloadExp);
                if (downloadExp instanceof InterruptedException) {
                    // Restores the interrupt flag that await cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            }finally {
                // release any remaining waiters
                DownloadSync sync = this.downloadSync;
                // Marking the sync cancelled here makes any success that arrives after the wait a
                // no-op in AssetLatchCallback.
                if (sync != null && sync.latch.getCount() >= 0) {
                    downloadSync.cancelled = true;
                    while (sync.latch.getCount() > 0) {
                        sync.latch.countDown();
                    }
                }
            }
            VallaniaLog.logDuration(38);
            Exception downloadExp = downloadExpRef.get();
            VallaniaLog.logDuration(39);
            // A success reported after a failure changes nothing; only the recorded exception
            // matters.
            boolean isComponentSuccess = downloadExp == null;

            trackDownloadEnd(adResponse , context , isComponentSuccess);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AssetDownloadComponent], Component Finished, isComponentSuccess = "+isComponentSuccess);
            adResponse.setStatus(isComponentSuccess? 1:2);
            VallaniaLog.logDuration(40);
            // On failure, an API provider is created if none is set, and it is then asked to run
            // an update with the value 2 for this context.
            if (!isComponentSuccess) {
                ApiProviderManager manager = ApiProviderManager.getInstance();
                if (manager.apiProvider == null) {
                    manager.apiProvider = new DatabaseApiProvider();
                }
                manager.apiProvider.execute("update", Integer.valueOf(2), null, context , true , null);
                VallaniaLog.logDuration(41);
            }
            finishComponent(callbackWrapper, isComponentSuccess, (downloadExp == null ? null : ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "download Exp " + downloadExp.getMessage())));
        } catch (Exception eg){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Failed to download assets",eg);
            finishComponent(callbackWrapper, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,  "Failed to download assets "+eg.getMessage()));
        }
    }


    /**
     * Marks load_campaign_status as finish in the context, then hands the result to handleResult.
     * If that throws, handleResult is called again with a failure that carries the thrown message.
     */
    public final void finishComponent(CallbackWrapper callbackWrapper, boolean success, ComponentError error) {
        try {
            if (context != null) {
                context.put("load_campaign_status", "finish");
            }
            handleResult(callbackWrapper, success, error , context);
        } catch (Exception finishError) {
            handleResult(callbackWrapper, false, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to callBack " + finishError.getMessage()) ,context);
        }
    }


    /**
     * Sends up to three tracking events: the lifecycle success or failure, load_ready only on
     * success, and m_download_end with its duration and status. A tracking failure is logged and
     * never changes the component's result.
     */
    public final void trackDownloadEnd(AdResponse adResponse, ComponentContext context, boolean isComponentSuccess) {
        try {
            TrackManager.getInstance().track(new TrackEventData(adResponse, context, "load_lifecycle").put("site", isComponentSuccess ? "asset_download_success" : "asset_download_failed"));
            if (isComponentSuccess) {
                long loadStartTime = (context == null) ? 0 : (Long) context.get("loadStartTime");
                // Example: a loadStartTime of 1000 with the clock now at 4000 gives 3000 ms. A
                // stored 0 yields 0.
                long duration = (loadStartTime == 0) ? 0 : (SystemClock.elapsedRealtime() - loadStartTime);
                TrackManager.getInstance().track(new TrackEventData(adResponse, context, "load_ready").put("duration", duration));
            }
            // Measured from startTime, so this duration covers only the download phase, unlike
            // load_ready.
            TrackManager.getInstance().track(new TrackEventData(adResponse, context, "m_download_end").put("duration", SystemClock.elapsedRealtime() - startTime).put("status", isComponentSuccess ? "success" : "failed"));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  trackDownloadEnd Failed: ", e));
        }
    }

    /**
     * Starts a download for each configured asset that is not already cached and returns how many
     * of those are required, which sizes the latch in start. Results go to callback, possibly
     * before this method returns. It returns 0 without any result when the context is null or no
     * assets are configured.
     */
    public final int downloadAssets(ComponentContext context, final AdResponse adResponse, final AssetLatchCallback callback) {
        if (context == null) {
            return 0;
        }
        String adType=adResponse.getAdType();

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.concat("    >> [AssetDownloadComponent] 广告类型: ", adType));
        JSONArray assetsJson = DownloadChecker.getAssetsConfig(adType, context.params);
        if (assetsJson == null || assetsJson.length() == 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"    >> [AssetDownloadComponent] 未找到资源类型配置，跳过下载"});
            return 0;
        }

        // Each entry supplies the URL value, type, minimum progress and required flag used below.
        ArrayList<AssetType> assetTypes = AssetType.toAssetTypes(adResponse,assetsJson);
        if (assetTypes.isEmpty()) {
            return 0;
        }
        final ComponentContext adContext = this.context;
        // 统计开始下载
        try {
            // A tracking failure is logged and does not stop the downloads.
            TrackManager.getInstance().track(new TrackEventData(adResponse, adContext, "m_download_start")
                    .put("start_downloading_asset", "start downloading asset")
                    .put("start_downloading_time", Long.valueOf(System.currentTimeMillis())) // 开始时间
            );
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  trackDownloadStart Failed: ", e));
        }
        int count = 0;
        ArrayList<AssetType> requiredList = assetTypes;
        for (AssetType assetType:requiredList){
            if (assetType == null) {
                continue;
            }
            try {
                Object field = assetType.value;
                String type = assetType.type;
                int minProcess = assetType.minProgress;
                boolean required = assetType.required;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, field = "+ field);
                // An invalid value is reported as a failure. For a required asset the loop also
                // stops, and because its exception is recorded, start fails even if earlier
                // required downloads were counted.
                if (field == null || !(field instanceof String) || TextUtils.isEmpty((String) field)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, field is not valid, continue");
                    callback.onResult(false, required, "", new Exception("field is not valid, field = " + field));
                    if (required) {
                        break;
                    } else {
                        continue;
                    }
                }

                // Per-asset flags shared by AssetCompletionCallback and the relay listener, so
                // each asset reports only once.
                final AtomicBoolean isAssetFinished = new AtomicBoolean(false);// 是否已经执行过回调
                final AtomicBoolean canFinishedCallback = new AtomicBoolean(true);
                String url = (String) field;

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [AssetDownloadComponent] start, request, url = "+ url);
                try {
                    // The cache is checked before counting, so a required asset that is already
                    // cached succeeds at once without adding to the latch; it is reported as not
                    // required so it never counts the latch down either.
                    if (FileCache.isCached(100, url)) {
                        File cacheFile = FileCache.getCacheFile(url);
                        if (cacheFile != null && cacheFile.exists()) {
                            callback.onResult(true, false, url, 100);
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // A cache-check error is handled like an invalid value: it is reported as a
                    // failure, and for a required asset the loop stops.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [AssetDownloadComponent] start, check cache Exception, e = "+ e);
                    callback.onResult(false, required, "", new Exception("check cache Exception, field = " + field + "   e = " + e));
                    if (required) {
                        break;
                    } else {
                        continue;
                    }
                }

                // Counted only here, after validation and the cache check, so the latch waits just
                // for downloads actually started.
                if (required) {
                    count++;
                }

                AssetCompletionCallback downloadAssetCallback = new AssetCompletionCallback(minProcess, isAssetFinished, canFinishedCallback, callback, required);

                FileDownloadManager.downloadFile(url, new AssetDownloadRelayListener(downloadAssetCallback, type, url));
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AssetDownloadComponent]  assetType traverse Failed: ", e));
            }
        }
        return count;
    }


    /**
     * Marker interface implemented by AssetCompletionCallback; it declares no methods.
     */
    public interface DownloadCallback{
    }

    /**
     * Marker interface implemented by AssetLatchCallback; it declares no methods.
     */
    public interface DownloadAssetCallback{
    }
}
