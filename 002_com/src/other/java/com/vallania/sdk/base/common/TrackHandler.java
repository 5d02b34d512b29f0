/*
 * Sends tracking GET requests for the URLs in a data map and throttles repeats of the same URL.
 * handleTrack reads trackUrl and expireTime, expands {key} placeholders from customData, and
 * passes each URL to startTrack. startTrack answers at once while the URL's stored expiry is still
 * ahead. Otherwise it queues the callback in pendingCallbacks and, for the first concurrent caller
 * only, marks the URL in trackingUrls and enqueues the request. TrackResponseListener later
 * answers the queued callbacks, writes the expiry and clears the lock and the mark.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.paramter.GetRequest;
import com.vallania.sdk.base.manager.Clock;
import com.vallania.sdk.base.manager.ManagerLocks;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.ResponseWrapper;
import com.vallania.sdk.base.network.TrackingRequest;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * TrackHandler
 *
 * <p>统一处理 trackUrl 的上报逻辑：
 * - 解析 data 中的 trackUrl（String/List/String[]）与 {xxx} 自定义参数；
 * - 按 trackUrl 粒度加锁检查过期时间；
 * - 以到期时间（毫秒）为窗口，未过期则直接回调并跳过；
 * - 通过 Volley 发起上报，请求成功/失败均通过监听器回调至此完成后续处理。</p>
 */
public abstract class TrackHandler {

    // Track expiry times: key = trackingUrl, value = expiry epoch ms
    public static final HashMap<String, Long> expiryTimes = new HashMap<String, Long>();
    // Urls currently being tracked
    public static final ConcurrentLinkedQueue<String> trackingUrls = new ConcurrentLinkedQueue<String>();
    // Pending tasks per url
    public static final HashMap<String, List<ApiResultCallback>> pendingCallbacks = new HashMap<String, List<ApiResultCallback>>();
    // URL 级别互斥锁：保护同一 URL 的过期时间检查
    public static final ConcurrentHashMap<String, Lock> urlLocks = new ConcurrentHashMap<String, Lock>();

    /**
     * 处理 data 中的 track 上报入口。
     *
     * <p>解析 data.trackUrl（String/List/String[]）并替换 {xxx} 自定义参数；read expireTime 默认 10 秒。
     * 对每个解析到的 trackUrl 进入 startTrack 流程。</p>
     */
    public static void handleTrack(final Map data,final ApiResultCallback callback) {
        // Any exception here, including a bad expireTime value, is only logged, and the caller's
        // callback is never invoked for URLs not yet started.
        try {
            List<String> urls = parseTrackUrls(data);
             // default expire time in seconds
            int expireTime = 10;
            if (data.containsKey("expireTime")) {
                // A missing key keeps 10 seconds; the value must be a non-null Number, otherwise
                // the whole call is logged and dropped with no callback.
                expireTime = ((Number)data.get("expireTime")).intValue();
            }
            // Negative values are clamped to zero, which makes the stored expiry equal to the
            // success time, so the very next call for the URL is not skipped.
            expireTime = expireTime < 0 ? 0 : expireTime;
            for (String url : urls) {
                // Each URL gets its own PendingTrackCallback around the same callback, so three
                // URLs can answer the callback three times, and an empty list never answers it.
                startTrack(url, expireTime, new PendingTrackCallback(callback));
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] handleTrack failed: " , e));
        }
    }

    /**
     * 开始一次 track 上报：
     * - 按 trackUrl 获取互斥锁检查过期时间；
     * - 若 now < expiryTimes[trackUrl]，说明仍在冷却期，直接回调并跳过；否则登记等待者，入队并发起 GET 请求；
     * - 成功/失败在 TrackResponseListener 内统一处理与回调。
     */
    public static void startTrack(final String trackUrl, final int delaySeconds, PendingTrackCallback callback) {
        // An empty or null URL is rejected with an error result before any lock is created; for
        // example, a null String[] element passed through by parseTrackUrls ends here.
        if(TextUtils.isEmpty(trackUrl)){
            callback.onApiResult(new ApiResult(trackUrl, "trackUrl is empty"));
            return;
        }
        Lock lock = null;
        try {
            // Creating the lock under the urlLocks monitor keeps two first callers for a new URL
            // from installing different ReentrantLock instances.
            synchronized (urlLocks){
                Lock temp = urlLocks.get(trackUrl);
                if(temp == null){
                    temp = new ReentrantLock();
                    urlLocks.put(trackUrl,temp);
                }
            }
            lock = urlLocks.get(trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] getLock Failed: " , e));
        }
        // 用同一 URL 的互斥锁包裹过期检查
        try {
            // The per-URL lock covers only the expiry check; registering the waiter and sending
            // happen after it is released.
            lock.lock();
            boolean shouldSkip = false;
            //检查过期时间
            if (expiryTimes.containsKey(trackUrl)){
                Long expiry = expiryTimes.get(trackUrl);

                ReentrantReadWriteLock managerLock = ManagerLocks.readWriteLock;
                long time = Clock.Instance.now();
                // A URL is skipped only while now is strictly below its expiry; with expiry 15,000
                // ms, now 14,999 skips and now 15,000 sends again.
                if(expiry != null && time < expiry){
                    // 仍在冷却期：不开始请求，直接回调并移除锁映射
                    shouldSkip = true;
                }
            }

            if(shouldSkip){
                VallaniaLog.log(AdLogEvent.CUSTOM, "start track Url, but the url is tracked and not expiry, return. url = "+trackUrl);
                // Skipped calls get ApiResult(trackUrl, true) and never reach pendingCallbacks or
                // the network.
                callback.onApiResult(new ApiResult(trackUrl, true));
                // The lock entry is dropped here as well as by the response listener, so a later
                // call for this URL builds a new lock.
                removeLock(trackUrl);
                return;
            }
        } finally {
            lock.unlock();
        }

        // 记录等待者，待上报的结果返回时统一回调
        addToPendingTask(trackUrl, callback);
        // 防止重复开始相同 URL 的请求（并发同一 URL 的第二个进入）
        synchronized (trackingUrls) {
            // The callback was queued just above, so a second caller for a URL already in flight
            // returns here and is answered together with the first when the response arrives.
            if(trackingUrls.contains(trackUrl)){
                VallaniaLog.log(AdLogEvent.CUSTOM, StringUtil.concat("start track Url, but the url is tracking, url = ", trackUrl));
                return;
            }

            // mark as tracking（加入正在上报集合，成功/失败回调中移除）
            trackingUrls.add(trackUrl);
        }

        // 准备发起上报请求
        Context context = ContextProvider.getInstance().getContext();
        // Without a Context no request can be built, so the tracking mark is undone and every
        // queued waiter for this URL gets an error result.
        if (context == null) {
            trackingUrls.remove(trackUrl);
            finishPendingTasks(trackUrl, new ApiResult(trackUrl, "context is null"));
            return;
        }
        // The listener carries delaySeconds so the expiry is counted from when the response
        // arrives, not from when the request is sent.
        TrackResponseListener listener = new TrackResponseListener(trackUrl, delaySeconds);

        // A one-element list, so the loop below enqueues exactly one request for this URL.
        List<String> pendingUrls = Arrays.asList(trackUrl);
        if(!TextUtils.isEmpty(trackUrl) && pendingUrls != null && context != null){
            RequestQueue requestQueue = Networking.getTrackingRequestQueue(context);
            for(String url : pendingUrls){
                if(TextUtils.isEmpty(url)){
                    continue;
                }

                // Both the success and error outcomes of the request end in the listener, which
                // clears trackingUrls and pendingCallbacks for a URL that was sent.
                ResponseWrapper responseWrapper = new ResponseWrapper(listener);
                GetRequest getRequest = new GetRequest(0, url);
                TrackingRequest pendingRequest = new TrackingRequest(context, getRequest, responseWrapper);

                // 后续处理由 TrackResponseListener 回调完成
                requestQueue.add(pendingRequest);
                VallaniaLog.log(AdLogEvent.CUSTOM, StringUtil.concat("    >> track start url = " , url));
            }
        }

        VallaniaLog.log(AdLogEvent.CUSTOM, StringUtil.concat("TrackHandler, start Resolved Url, url = " , trackUrl));
    }
    
    /**
     * 解析 trackUrl 字段：
     * - String：替换 {xxx} 自定义参数后加入结果集合；
     * - List/String[]：逐元素替换后加入；List 元素需为 String。
     */
    public static ArrayList<String> parseTrackUrls(Map data) {
        ArrayList<String> urls = new ArrayList<String>();
        try {
            // Without a trackUrl key the result is empty and handleTrack starts nothing.
            if(!data.containsKey("trackUrl")){
                return urls;
            }
            Object customMap = data.get("customData");
            Object urlObj = data.get("trackUrl");
            // Values of any other type add nothing; an exception partway through returns the URLs
            // gathered so far.
            if(urlObj instanceof String){
                String url = (String) urlObj;
                url = replaceCustomPlaceholders(url, customMap);
                urls.add(url);
            }else if(urlObj instanceof List){
                for(Object url : ((List)urlObj)){
                    // Non-String list elements are skipped silently.
                    if(url instanceof String){
                        url = replaceCustomPlaceholders((String)url, customMap);
                        urls.add((String)url);
                    }
                }
            }else if(urlObj instanceof String[]){
                // Array elements are not type-checked; a null element comes back from
                // replaceCustomPlaceholders as null and is added as it is.
                for(String url : (String[])urlObj){
                    url = replaceCustomPlaceholders(url, customMap);
                    urls.add(url);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] parseTrackUrls Failed: " , e));
        }
        return urls;
    }

    // 将 trackUrl 中形如 {key} 的占位符替换为 customData 中对应值（Map 才支持）。
    public static String replaceCustomPlaceholders(String url, Object customMap) {
        try{
            // Without customData, or when it is not a Map, the URL is returned unchanged.
            if(customMap == null){
                return url;
            }
            if (customMap instanceof Map){
                Map map = (Map) customMap;
                Iterator iterator = map.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    // Each entry replaces every occurrence of {key}; for example, entry uid=42
                    // turns a?id={uid}&u={uid} into a?id=42&u=42. A non-String key throws, and the
                    // URL as replaced so far is returned.
                    String placeHolder = "{" + (String) entry.getKey() + "}";
                    // A null value removes the placeholder, leaving an empty string in its place.
                    String replacement = entry.getValue() != null ?
                            entry.getValue().toString() : "";
                    url = url.replace(placeHolder, replacement);
                }
            }
        }catch (Exception e){
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] replaceCustomPlaceholders Failed: " , e));
        }
        return url;
    }

    // 上报完成后回调所有等待者，并从等待表中移除该 URL。
    public static void finishPendingTasks(String trackUrl, ApiResult trackResult) {
        try {
            // Callbacks run while the pendingCallbacks monitor is held, so addToPendingTask on
            // other threads waits until all of them have been answered.
            synchronized (pendingCallbacks){
                List<ApiResultCallback> pending = pendingCallbacks.get(trackUrl);
                if(pending != null && !pending.isEmpty()){
                    for(ApiResultCallback callback : pending){
                        if(callback != null){
                            callback.onApiResult(trackResult);
                        }
                    }
                    // Removing the entry means the next request for this URL starts with an empty
                    // waiter list.
                    pendingCallbacks.remove(trackUrl);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] callbackPendingTaskFinished Failed: " , e));
        }
    }

    // 将回调登记到指定 URL 的等待列表中，用于统一在结束时回调。
    public static void addToPendingTask(String trackUrl, PendingTrackCallback callback) {
        try {
            synchronized (pendingCallbacks){
                // The list is created on the first waiter for a URL; duplicates are kept, so the
                // same callback added twice is answered twice.
                List<ApiResultCallback> tempTasks = pendingCallbacks.get(trackUrl);
                if(tempTasks == null){
                    tempTasks = new ArrayList<ApiResultCallback>();
                    pendingCallbacks.put(trackUrl, tempTasks);
                }
                tempTasks.add(callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] addToPendingTask Failed: " , e));
        }
    }

    // 移除 URL 粒度的互斥锁映射。
    public static void removeLock(String trackUrl) {
        try {
            // Only the map entry goes; a lock already fetched by startTrack stays usable for its
            // unlock.
            urlLocks.remove(trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] removeLock Failed: " , e));
        }
    }

}
