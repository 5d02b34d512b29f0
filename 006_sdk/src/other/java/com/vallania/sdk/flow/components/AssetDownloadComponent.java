/*
 * Downloads the assets an ad response needs and blocks the background flow thread until the gating
 * assets are ready or one fails. execute reads the AdResponse from the FlowContext. startDownloads
 * walks the asset entries built from the ad type's config and starts a FileDownloadManager
 * download for each without waiting between them, counting only entries marked completeOnProgress
 * that are not already cached. Each asset reports through a DownloadAssetCallback, and execute
 * counts successes down the shared downloadLatch and drains it on the first failure. The outcome
 * is then tracked, stored on the AdResponse, written to the context as load_campaign_status and
 * passed to finish.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.ApiEntry;
import com.vallania.sdk.base.common.video.player.VideoUtils;
import com.vallania.sdk.base.manager.SharedLocks;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.config.TimeoutGuardedCallback;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源下载组件
 * 并行下载广告资源
 */
@SceneComponent(value = "asset_download", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AssetDownloadComponent extends BaseComponent {

    /**
     * Latch for the counted assets. It stays null until startDownloads returns, and successes that
     * arrive while it is null are tallied in pending instead. Once its done flag is set, later
     * successes no longer count it down.
     */
    public ApiEntry downloadLatch=null;
    public FlowContext context;

    /**
     * 下载回调接口
     */
    public interface DownloadCallback {
        void onAssetFinished(int progress, String  assetType, String url);
    }

    public interface DownloadAssetCallback {
        void onResult(boolean success,boolean completeOnCallback, String url, Serializable result);
    }
    /**
     * Elapsed-realtime stamp taken just before downloads start; trackDownloadEnd measures the
     * m_download_end duration from it.
     */
    public long downloadStartTime;

    @Override
    public final void execute(FlowContext context,com.vallania.sdk.flow.executor.ComponentCallback callback, JSONObject sceneData) {
        // Kept so finish can report the scene id if the component fails.
        this.sceneData = sceneData;
        try {
            this.context=context;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start");
            AdResponse adResponse = (AdResponse) context.get("adResponse");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, adResponse = "+adResponse);
            // Without an ad response nothing can be downloaded, so the component fails at once,
            // but it still marks load_campaign_status as finish, as every exit path here does.
            if (adResponse == null){
                ComponentError error = ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,"adResponse is null in context when download asset, Component failed!");
                if (this.context != null) {
                    this.context.put("load_campaign_status","finish");
                }
                finish(callback, false, error,this.context);
                return;
            }
            downloadStartTime=SystemClock.elapsedRealtime();

            // Holds only the first failure reported, because compareAndSet drops later ones. A
            // null value at the end means the component succeeded.
            AtomicReference<Exception> error=new AtomicReference<Exception>(null)  ;
            // Counts successes reported before downloadLatch exists, and doubles as the monitor
            // that orders callbacks against latch creation.
            AtomicInteger pending=new AtomicInteger(0);
            try {
                int count =startDownloads(context, adResponse, new DownloadAssetCallback() {
                    @Override
                    public void onResult(boolean success,boolean completeOnCallback,String url, Serializable result) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] onResult : "+ success +"  completeOnProgress = "+completeOnCallback+"  url = "+url);
                        // Results for assets that startDownloads did not count, such as cache hits
                        // or entries without completeOnProgress, must not touch the latch or the
                        // error, so they are ignored here.
                        if(!completeOnCallback) return;
                        if (success) {
                            // On success, count the latch down if it exists and no failure has
                            // closed it; otherwise remember the success so it can be replayed when
                            // the latch is built.
                            synchronized (pending) {
                                if(downloadLatch!=null){
                                    if(!downloadLatch.done){
                                        downloadLatch.latch.countDown();
                                    }
                                } else {
                                    pending.incrementAndGet();
                                }
                            }
                        } else {
                            // A failure of any counted asset records its exception and releases
                            // the waiter by driving the latch to zero.
                            if(result instanceof Exception){
                                error.compareAndSet(null, (Exception)result);
                            }
                            synchronized (pending) {
                                if(downloadLatch!=null){
                                    downloadLatch.done=true;
                                    while(downloadLatch.latch.getCount() >0){
                                        downloadLatch.latch.countDown();
                                    }
                                }
                            }
                        }
                    }
                });
                if(count>0){
                    // downloadLatch is assigned only after startDownloads returns, so results
                    // delivered before this line find it null and are applied here. The await then
                    // blocks until every counted asset succeeds or any one fails.
                    synchronized (pending) {
                        downloadLatch =new ApiEntry(count);
                        // Replays successes tallied before the latch existed. For example, count 3
                        // with 1 early success leaves 2 results to wait for.
                        for(int i=pending.get();i>0;i--){
                            downloadLatch.latch.countDown();
                        }
                        // A failure reported before the latch existed releases it immediately, so
                        // await does not block.
                        if(error.get()!=null){
                            downloadLatch.done=true;
                            while(downloadLatch.latch.getCount() >0){
                                downloadLatch.latch.countDown();
                            }
                        }
                    }
                    // Blocks the calling background thread, with no timeout of its own, until all
                    // counted assets succeed or any one fails.
                    downloadLatch.latch.await();
                }
            } catch (Exception e) {
                // An interrupt is treated as a download failure, and the thread's interrupt flag
                // is restored for the caller.
                if (e instanceof InterruptedException) {
                    error.compareAndSet(null, e);
                    Thread.currentThread().interrupt();
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadExpRef Failed: " + e);
            }finally{
                // Closes and drains the latch on every exit, so late callbacks from downloads
                // still running find it done and leave it alone.
                if (downloadLatch!=null&&downloadLatch.latch.getCount()>=0) {
                    downloadLatch.done = true;
                    while(downloadLatch.latch.getCount() >0){
                        downloadLatch.latch.countDown();
                    }
                }
            }
            Exception downloadError = error.get();
            // Success means no failure was recorded. With count 0, for example when every gated
            // asset was already cached, this is true without waiting.
            boolean status = downloadError==null;
            trackDownloadEnd(adResponse, context, status);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent], Component Finished, isComponentSuccess = "+ status);
            // Stores the outcome on the response: 1 for success, 2 for failure.
            adResponse.setStatus(status?1:2);
            if(!status){
                // On failure an update request goes to the shared API provider, and a
                // DatabaseApiProvider is installed first if none is set.
                ApiProviderManager manager = ApiProviderManager.getInstance();
                if (manager.apiProvider == null) {
                    manager.apiProvider = new DatabaseApiProvider();
                }
                manager.apiProvider.request("update",2,null,context,true,null);
            }
            // The failure message carries the message of the first recorded exception.
            ComponentError finishError = downloadError == null ? null : ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "download Exp " + downloadError.getMessage());
            if (this.context != null) {
                this.context.put("load_campaign_status", "finish");
            }
            finish(callback, status, finishError,this.context);
        }catch (Exception e){
            // Any unexpected exception above still fails the component with its message, so the
            // callback is always answered.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to download assets", e);
            ComponentError error = ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to download assets "+e.getMessage());
            if (this.context != null) {
                this.context.put("load_campaign_status","finish");
            }
            finish(callback, false, error,this.context);
        }
    }

    /**
     * Emits up to three tracking events for the end of the download stage. Any exception while
     * building or sending them is logged and swallowed, so tracking never changes the component's
     * outcome.
     */
    public final void trackDownloadEnd(AdResponse adResponse, FlowContext context, boolean status) {
        try{
            TrackManager.getInstance().track(new TrackEventData("load_lifecycle",context,adResponse).putData("site",status?"asset_download_success":"asset_download_failed"));
            if(status){
                // load_ready is sent only on success. Its duration is measured from the context's
                // loadStartTime, and it is 0 when there is no context or the start time is 0.
                long loadStartTime = context==null ? 0: ((Long)context.get("loadStartTime"));
                TrackManager.getInstance().track(new TrackEventData("load_ready",context,adResponse).putData("duration",loadStartTime==0?0:SystemClock.elapsedRealtime() - loadStartTime));
            }
            // m_download_end covers only this component's download stage, measured from
            // downloadStartTime.
            TrackManager.getInstance().track(new TrackEventData("m_download_end",context,adResponse).putData("duration",SystemClock.elapsedRealtime() - downloadStartTime).putData("status",status?"success":"failed"));
        }catch(Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    "+">> [AssetDownloadComponent]  "+"trackDownloadEnd Failed: "+e);
        }
    }

    /**
     * Starts a download for each asset entry and returns how many results execute must wait for:
     * entries with completeOnProgress set that were not already served from cache. A null context,
     * a missing or empty config, or an empty entry list returns 0 before any tracking. An invalid
     * gated entry stops the loop early and returns the count so far; for example, a third gated
     * entry with an empty url returns 2 after reporting its failure.
     */
    public final int startDownloads(FlowContext context, AdResponse adResponse, DownloadAssetCallback callback) {
        if(context==null){
            return 0;
        }
        int res=0;
        String adType = adResponse.getAdType();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] 广告类型: " + adType);
        // The asset config for this ad type is picked from the config held in the context.
        JSONArray assetConfig = AdResponseValidator.getAssetConfig(adType, context.assetConfig);
        if (assetConfig == null|| assetConfig.length()==0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] 未找到资源类型配置，跳过下载");
            return res;
        }
        ArrayList<TimeoutGuardedCallback> list = TimeoutGuardedCallback.fromArray(adResponse, assetConfig);
        if (list.isEmpty()) {
            return res;
        }
        ReentrantReadWriteLock lock = SharedLocks.lock;
        // m_download_start is sent only when there are entries to process, and it uses the context
        // stored by execute rather than the parameter.
        TrackManager.getInstance().track(new TrackEventData("m_download_start",this.context,adResponse).putData("start_downloading_asset","start downloading asset").putData("start_downloading_time", TimeManager.ServerTimeProvider.now()));
        Iterator<TimeoutGuardedCallback> iterator = list.iterator();
        while(iterator.hasNext()){
            TimeoutGuardedCallback entry =iterator.next();
            // Null entries are skipped without any callback.
            if(entry==null) continue;
            try{
                Object field=  entry.value;
                String assetType= entry.assetType;
                int progressThreshold= entry.progressThreshold;
                boolean completeOnCallback= entry.completeOnProgress;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, field = "+field);
                // The entry value must be a non-empty String url; anything else is reported as a
                // failure for this entry.
                if (field == null || !(field instanceof String) || TextUtils.isEmpty((String) field)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, field is not valid, continue");
                    callback.onResult(false,completeOnCallback,"",new Exception("field is not valid, field = "+field));
                    // A gated entry stops the whole loop, since its failure already fails the
                    // component; an ungated one just moves on to the next entry.
                    if(completeOnCallback) return res;
                    else continue;
                }
                // finished makes each asset report at most once, whichever comes first of early
                // progress, completion or failure. canCallback, once cleared by a failed video
                // check, stops later progress from reporting early.
                AtomicBoolean finished = new AtomicBoolean(false);
                AtomicBoolean canCallback = new AtomicBoolean(true);
                String url=(String) field;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, request, url = "+url);
                try{
                    // A cached copy at 100 that still exists on disk is reported complete at 100,
                    // marked as not counted, so it never counts down the latch. No further
                    // callback will arrive for it.
                    if(FileCache.existCache(100,url)){
                        File file = FileCache.getCacheFile(url);
                        if(file!=null&&file.exists()){
                            callback.onResult(true,false,url,100);
                            continue;
                        }
                    }
                }catch(Exception e){
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] start, check cache Exception, e = "+e);
                    callback.onResult(false,completeOnCallback,"",new Exception("check cache Exception, field = "+field+"   e = "+e));
                    if(completeOnCallback) return res;
                    else continue;
                }
                // Counted only after the url and cache checks pass, so each increment is paired
                // with a download whose result the callback counts.
                if(completeOnCallback) res++;
                DownloadCallback downloadCallback=new DownloadCallback() {
                    @Override
                    public void onAssetFinished(int progress,String assetType, String url) {
                        if(finished.compareAndSet(false, true)){
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent], asset finish , url = "+url+"   progress = "+progress);
                            callback.onResult(true,completeOnCallback,url,progress);
                        }
                    };
                };
                //开始下载
                FileDownloadManager.downloadFile(url, new FileDownloadManager.FileDownloadListener() {
                    @Override
                    public void onFinished(File file, String errorMessage) {
                        try{
                            // A completed download with an existing file is reported at progress
                            // 100. If early progress already reported, finished turns this into a
                            // no-op.
                            if (file != null && file.exists()) {
                                downloadCallback.onAssetFinished(100,assetType,url);
                            } else {
                                //下载完成但文件不存在
                                if (finished.compareAndSet(false, true)) {
                                    // The failure is reported only if no early success was
                                    // delivered, so an asset that already passed its threshold is
                                    // not failed afterwards.
                                    callback.onResult(false,completeOnCallback,url,new Exception("download url = "+url+"  error = "+errorMessage));
                                }
                            }
                        }catch (Exception e){
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent]  downloadAsset onFinished callback cause Failed: " + e);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent], onProgress, url = "+url+"   progress = "+progress);
                        // Early completion: once progress reaches the entry's threshold (for
                        // example 30 with progressThreshold 30), the asset can be reported before
                        // the download ends, provided nothing was reported yet.
                        if (progress >= progressThreshold && !finished.get()) {
                            if(canCallback.get()){
                                // For video, a partial file counts only if it looks playable;
                                // other asset types report as soon as the threshold is reached.
                                if(TextUtils.equals(assetType,"video")){
                                    boolean canPlayVideo=false;
                                    try{
                                        String cacheFileType = FileCache.getCacheFileType(url);
                                        // Without a known cache file type, the partial video is
                                        // not treated as playable.
                                        if(TextUtils.isEmpty(cacheFileType)){
                                            canPlayVideo=false;
                                        }else{
                                            // Only mp4 files are probed with VideoUtils; any other
                                            // non-empty type is accepted as playable.
                                            if(TextUtils.equals(cacheFileType.toLowerCase(), "video/mp4")){
                                                canPlayVideo= VideoUtils.canPlayVideo(FileCache.getCacheFile(url));
                                            }else{
                                                canPlayVideo=true;
                                            }
                                        }
                                    }catch(Exception e){
                                        // A failed probe leaves canPlayVideo false.
                                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoUtils]  canPlayVideo Failed: " + e);
                                    }
                                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent], onProgress, canPlayVideo = "+canPlayVideo);
                                    if(canPlayVideo){
                                        downloadCallback.onAssetFinished(progress,assetType,url);
                                    }else{
                                        // One failed playability check disables early reporting
                                        // for this url, so the asset then waits for onFinished.
                                        canCallback.set(false);
                                    }
                                } else {
                                    downloadCallback.onAssetFinished(progress,assetType,url);
                                }
                            }else{
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent], onProgress, can not callback when progressing");
                            }
                        }
                    }
                });
            }catch (Exception e){
                // An exception while setting up one entry is only logged, and the loop continues
                // with the next entry.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    "+">> [AssetDownloadComponent]  "+"assetType traverse Failed: "+e);
            }
        }
        return res;
    }
}
