/*
 * Deduplicates and sends tracking GET requests for URLs taken from a parameter map, fanning one
 * result out to every caller waiting on the same URL. handleTrack parses the URLs, expiry minutes,
 * retry cap and source, then calls trackUrl for each URL. trackUrl answers at once for URLs still
 * marked as tracked, otherwise registers the caller's callback and lets only the first caller
 * start requestTrack. requestTrack dispatches through a thread pool, OkHttp or a Volley queue, and
 * reportFailure or notifyPendingCallbacks deliver the outcome and clear in-flight state. All state
 * lives in static maps shared across threads, and markTracked keeps the expiry map bounded.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.TrackingErrorListener;
import com.vallania.sdk.base.network.TrackingRequest;
import com.vallania.sdk.base.network.TrackingResponseListener;
import com.vallania.sdk.base.network.TrackingRunnable;
import com.vallania.sdk.base.network.OkHttpDirectRequester;
import com.vallania.sdk.base.network.bean.RetryConfig;
import com.vallania.sdk.base.network.volley.Request;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.common.paramter.RequestBuilder;
import com.vallania.sdk.flow.api.ApiResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class TrackHandler {
    /**
     * Maps a URL to the epoch-millisecond time until which it counts as tracked; trackUrl reads it
     * and drops stale entries, and markTracked writes and prunes it.
     */
    public static final ConcurrentHashMap<String, Long> trackedUrlExpiry = new ConcurrentHashMap<>();
    /** trackedUrlExpiry under the name 004's TrackRequestListener uses. */
    public static final ConcurrentHashMap<String, Long> trackExpiry = trackedUrlExpiry;
    /**
     * Lets only one thread at a time run the pruning pass in markTracked; other threads still
     * insert their entry but skip pruning.
     */
    public static final AtomicBoolean cleanupRunning = new AtomicBoolean(false);
    /**
     * URLs whose request is in flight; it is tested and updated together with pendingCallbacks
     * under that map's monitor, so registering a waiter and checking for a running request happen
     * as one step.
     */
    public static final ConcurrentLinkedQueue<String> trackingUrls = new ConcurrentLinkedQueue<>();
    /**
     * A plain HashMap, so every access is wrapped in synchronized(pendingCallbacks); each list
     * holds all callers waiting on one request and is removed once they are notified.
     */
    public static final HashMap<String, List<TrackCallback>> pendingCallbacks = new HashMap<>();
    /**
     * One lock per URL, created on first use in trackUrl, serializing the expiry check for that
     * URL.
     */
    public static final ConcurrentHashMap<String, Lock> urlLocks = new ConcurrentHashMap<>();

    /**
     * Every URL reports through its own TrackCallback wrapping the same ApiResultCallback. Any
     * exception, such as null params or a non-numeric expireTime, is only logged, and no result is
     * delivered for that call.
     */
    public static void handleTrack(Map<String, Object> params, ApiResultCallback callback) {
        try {
            ArrayList<String> trackUrls = parseTrackUrls(params);
            // Default of 10 minutes when expireTime is absent; negatives are clamped below, so
            // expireTime -5 becomes 0.
            int defExpireMins = 10;
            if (params.containsKey("expireTime")) {
                // A value that is not a Number throws here, and the catch below then skips every
                // URL in this call.
                defExpireMins = ((Number) params.get("expireTime")).intValue();
            }
            if (defExpireMins < 0) {
                defExpireMins = 0;
            }
            // Falls back to 3 when neither an explicit count nor an ad unit setting is available.
            int maxRetry = getMaxTrackRetryCount(params);
            // The source is trimmed and blank values become null, so "  feed " gives "feed" and "
            // " gives null.
            Object trackSourceObj = params.get("trackSource");
            String trackSource = null;
            if (trackSourceObj != null) {
                String s = String.valueOf(trackSourceObj).trim();
                if (!s.isEmpty()) {
                    trackSource = s;
                }
            }
            for (String url : trackUrls) {
                trackUrl(url, trackSource, defExpireMins, maxRetry, new TrackCallback(callback));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] handleTrack failed: " + e);
        }
    }

    /**
     * 开始追踪单个链接；已追踪且未过期时直接回调成功
     * @param url 追踪链接
     * @param defExpireMins 默认超时时间
     */
    public static void trackUrl(String url, String trackSource, int defExpireMins, int maxTrackRetryCount, TrackCallback callback) {
        // Null or empty URLs fail at once through the delegate, bypassing the pending list and the
        // network.
        if (TextUtils.isEmpty(url)) {
            TrackResult result = new TrackResult(false, url, "trackUrl is empty", false, maxTrackRetryCount, trackSource);
            callback.delegate.onResult(result);
            return;
        }

        // 获取该 URL 对应的锁
        Lock lock = null;
        try {
            // Get-then-put inside one synchronized block makes lock creation atomic, so two
            // callers for the same URL always share one lock.
            synchronized(urlLocks) {
                lock = urlLocks.get(url);
                if (lock == null) {
                    lock = new ReentrantLock();
                    urlLocks.put(url, lock);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] getLock Failed: " + e);
            lock = null;
        }
        
        if (lock == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getLock returned null for url: " + url);
            // 无法获取锁时直接回调失败
            TrackResult result = new TrackResult(false, url, "lock unavailable", false, maxTrackRetryCount, trackSource);
            callback.delegate.onResult(result);
            return;
        }

        // 使用锁确保串行化处理
        lock.lock();
        try {
            // A live entry, for example one expiring 1000 ms from now, reports success without any
            // request; an entry whose time has passed is removed so the URL is tracked again.
            if (trackedUrlExpiry.containsKey(url)) {
                Long expiry = trackedUrlExpiry.get(url);
                long now = System.currentTimeMillis();
                // 情况1：有效追踪记录（未到期）
                if (expiry != null && now < expiry) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start track Url, but the url is tracked and not expiry, return. url = " + url);
                    TrackResult result = new TrackResult(true, url, "", true, maxTrackRetryCount, trackSource);
                    callback.delegate.onResult(result);
                    removeUrlLock(url);
                    return;
                } else { // 情况2：追踪记录过期，移除
                    trackedUrlExpiry.remove(url);
                }
            }
        } finally {
            //释放锁
            lock.unlock();
        }
        // The callback is registered before the in-flight test, so a later caller for a URL
        // already in trackingUrls just waits for the first request's result, and only the first
        // caller adds the URL and sends.
        synchronized(pendingCallbacks) {
            addPendingCallback(url, callback);
            if (trackingUrls.contains(url)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start track Url, but the url is tracking, url = " + url);
                return;
            }
            // 将 URL 加入追踪中队列
            trackingUrls.add(url);
        }
        // Runs outside both locks with a run count of 0 for the first attempt.
        requestTrack(url, trackSource, defExpireMins, 0, maxTrackRetryCount);
    }

    /**
     * Priority is an explicit non-negative max_track_retry_ctn, then the ad unit's
     * trackRetryMaxCount looked up by unitId (or pid when unitId is missing) and a non-negative
     * adType, then 3. For example {max_track_retry_ctn: 5} gives 5, {max_track_retry_ctn: -1,
     * unitId: "u", adType: 2} uses the unit setting, and an empty map gives 3. Any exception from
     * the lookup also yields 3.
     */
    public static int getMaxTrackRetryCount(Map<String, Object> params) {
        try {
            if (params != null) {
                Object trackRetryCtnObj = params.get("max_track_retry_ctn");
                if (trackRetryCtnObj instanceof Number) {
                    int v = ((Number) trackRetryCtnObj).intValue();
                    if (v >= 0) {
                        return v;
                    }
                }

                Object unitIdObj = params.get("unitId");
                if (unitIdObj == null) {
                    unitIdObj = params.get("pid");
                }

                Object adTypeValue = params.get("adType");
                if (unitIdObj != null && adTypeValue != null) {
                    String unitId = String.valueOf(unitIdObj);
                    int adTypeParam = -1;
                    // Other numeric types are truncated by intValue, so 2.9 becomes 2; a
                    // non-numeric adType keeps -1 and skips the settings lookup.
                    if (adTypeValue instanceof Integer) {
                        adTypeParam = (Integer) adTypeValue;
                    } else if (adTypeValue instanceof Number) {
                        adTypeParam = ((Number) adTypeValue).intValue();
                    }
                    if (!TextUtils.isEmpty(unitId) && adTypeParam >= 0) {
                        AdType adType = AdType.fromValue(adTypeParam);
                        return AdSettings.instance.getAdUnitSetting(adType, unitId).trackRetryMaxCount;
                    }
                }
            }
            return 3;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e.getMessage());
            return 3;
        }
    }

    /**
     * The TrackRetryListener carries the URL, source, run count, expiry minutes and retry cap, and
     * every transport below reports its outcome to it.
     */
    public static void requestTrack(String url, String trackSource, int defExpireMins, int runCount, int maxTrackRetryCount) {
        final Context context = AppContextHolder.getInstance().getContext();
        final TrackRetryListener retry = new TrackRetryListener(url, trackSource, runCount, defExpireMins, maxTrackRetryCount);
        // trackUrl already rejects empty URLs, so this test matters only for other callers; for
        // them an empty URL does nothing here.
        if (!TextUtils.isEmpty(url)) {
            List<String> urls = Arrays.asList(url);
            // Without an application context, reportFailure notifies all waiters and clears the
            // in-flight marker and lock.
            if (urls == null || context == null) {
                reportFailure(url, trackSource, "context unavailable", maxTrackRetryCount);
                return;
            }
            AppSettingManager settingsManager = SettingsHolder.settingManager;
            // With consent on, requests go to the tracker thread pool when loadThreadPool is 1 and
            // otherwise straight through OkHttp with the track API timeout; with consent off they
            // go through the Volley tracking queue.
            if (settingsManager.isConsentOn()) {
                boolean useExecutor = settingsManager.response.loadThreadPool == 1;
                for (String item : urls) {
                    if (TextUtils.isEmpty(item)) {
                        continue;
                    }
                    try {
                        if (useExecutor) {
                            ThreadPoolManager.executeTracker(new TrackingRunnable(retry, context, item));
                        } else {
                            AppSettingManager currentSettings = SettingsHolder.settingManager;
                            TimeoutConfig tc = TimeoutConfig.fromSettings(currentSettings.response.getGlobalConfig().getTimeouts().trackApi);
                            RetryConfig retryConfig = currentSettings.response.requestRetryConfig;
                            if (retryConfig.enabled) {
                                int delayMs = retryConfig.trackMax;
                            }
                            OkHttpDirectRequester.sendTrackingGet(item, tc, new TrackingResponseListener(retry));
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track start url = " + item);
                    } catch (Throwable t) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "TrackingRequest direct failed for url: " + item, t);
                        VolleyError err = new VolleyError(t);
                        TrackingRequest.deliverError(retry, err);
                    }
                }
            } else {
                RequestQueue trackingRequestQueue = Networking.getTrackingRequestQueue();
                for (String item : urls) {
                    if (TextUtils.isEmpty(item)) {
                        continue;
                    }
                    // Each request gets its own error listener around the shared retry listener.
                    TrackingErrorListener listener = new TrackingErrorListener(retry);
                    TrackingRequest trackingRequest = new TrackingRequest(context, new RequestBuilder(Request.Method.GET, item) , listener);
                    trackingRequestQueue.add(trackingRequest);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track start url = " +item);
                }
            }
        }
    }

    /**
     * The cleanup in finally runs even if notifying throws, so a later trackUrl for this URL
     * starts a fresh request. notifyPendingCallbacks re-enters the monitor held here, which Java
     * allows.
     */
    public static void reportFailure(String url, String trackSource, String msg, int trackRetryCount) {
        synchronized(pendingCallbacks) {
            try {
                TrackResult result = new TrackResult(false, url, msg, false, trackRetryCount, trackSource);
                notifyPendingCallbacks(url, result);
            } finally {
                // 无论成功失败，都要确保清理追踪状态和锁
                removeUrlLock(url);
                trackingUrls.remove(url);
            }
        }
    }

    /**
     * Pruning starts only when the map holds 256 or more entries and no other thread is pruning.
     * With 300 entries of which 100 have expired, those 100 go and nothing is evicted; with 1100
     * live entries, the 76 earliest-expiring ones are evicted.
     */
    public static void markTracked(String url, long expiry) {
        trackedUrlExpiry.put(url, expiry);
        // 记录数达到 256 时清理过期项，超过 1024 时再淘汰最早过期的项
        if (trackedUrlExpiry.size() >= 256 && cleanupRunning.compareAndSet(false, true)) {
            try {
                long now = System.currentTimeMillis();
                Iterator<Map.Entry<String, Long>> it = trackedUrlExpiry.entrySet().iterator();
                while (it.hasNext()) {
                    Long exp = it.next().getValue();
                    // Null or past expiries count as expired, matching trackUrl's now < expiry
                    // test.
                    if (exp == null || now >= exp) {
                        it.remove();
                    }
                }
                int size = trackedUrlExpiry.size();
                if (size > 1024) {
                    int need = size - 1024;
                    evictEarliestExpiring(need);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] cleanupUrlMapIfNeeded failed: " + e);
            } finally {
                // Resetting in finally keeps a failed pass from blocking all later pruning.
                cleanupRunning.set(false);
            }
        }
    }

    /**
     * 淘汰最早过期的项
     *
     * @param toRemove 需要淘汰的数量
     */
    public static void evictEarliestExpiring(int toRemove) {
        // Zero or negative counts are a no-op; the sort works on a snapshot copy, so concurrent
        // updates to the map do not disturb it.
        if (toRemove <= 0) {
            return;
        }
        try {
            List<Map.Entry<String, Long>> entries = new ArrayList<>(trackedUrlExpiry.entrySet());
            // 按过期时间升序排序（最早过期的在前面）
            Collections.sort(entries, new EntryValueComparator());

            // 移除指定数量的最早过期项
            int removed = 0;
            for (Map.Entry<String, Long> entry : entries) {
                if (removed >= toRemove) {
                    break;
                }
                // 尝试移除项，确保原子性操作
                if (trackedUrlExpiry.remove(entry.getKey(), entry.getValue())) {
                    removed++;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] evictEarliestExpiring failed: " + e);
        }
    }

    /**
     * Accepts a single String, a List (non-String elements skipped) or a String[]; each URL goes
     * through placeholder replacement. A missing key, another type or null params gives an empty
     * list, and a null array element passes through as null and later fails in trackUrl as empty.
     */
    public static ArrayList<String> parseTrackUrls(Map<String, Object> params) {
        ArrayList<String> trackurls = new ArrayList<>();
        try {
            if (!params.containsKey("trackUrl")) {
                return trackurls;
            }
            Object customData = params.get("customData");
            Object object = params.get("trackUrl");

            if (object instanceof String) {
                trackurls.add(replaceCustomPlaceholders((String) object, customData));
            } else if (object instanceof List) {
                for (Object o : (List) object) {
                    if (o instanceof String) {
                        trackurls.add(replaceCustomPlaceholders((String) o, customData));
                    }
                }
            } else if (object instanceof String[]) {
                for (String string : (String[]) object) {
                    trackurls.add(replaceCustomPlaceholders(string, customData));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] parseTrackUrls Failed: " + e);
        }
        return trackurls;
    }

    //自定义参数 替换地址
    public static String replaceCustomPlaceholders(String url, Object customData) {
        if (customData == null) {
            return url;
        }
        try {
            if (customData instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) customData;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    String key = "{" + (String) entry.getKey() + "}";
                    String value = entry.getValue() != null ? entry.getValue().toString() : "";
                    url = url.replace(key, value);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] replaceCustomPlaceholders Failed: " + e);
        }
        return url;
    }

    /**
     * The list is removed only after all callbacks run; if one throws, the exception is caught
     * outside the monitor, the remaining callbacks are skipped and the list stays in the map.
     */
    public static void notifyPendingCallbacks(String url, TrackResult result) {
        try {
            synchronized(pendingCallbacks) {
                List<TrackCallback> pendingList = pendingCallbacks.get(url);
                if (pendingList != null && !pendingList.isEmpty()) {
                    for (TrackCallback callback : pendingList) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                    pendingCallbacks.remove(url);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] callbackPendingTaskFinished Failed: " + e);
        }
    }

    /**
     * Duplicates are not filtered, so a callback added twice is called twice.
     */
    public static void addPendingCallback(String url, TrackCallback callback) {
        try {
            synchronized(pendingCallbacks) {
                List<TrackCallback> pendingList = pendingCallbacks.get(url);
                if (pendingList == null) {
                    pendingList = new ArrayList<>();
                    pendingCallbacks.put(url, pendingList);
                }
                pendingList.add(callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] addToPendingTask Failed: " + e);
        }
    }

    // 清理 URL 对应的锁
    public static void removeUrlLock(String url) {
        // Only the map entry goes; the next trackUrl for this URL creates a new lock.
        try {
            urlLocks.remove(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] removeLock Failed: " + e);
        }
    }
}
