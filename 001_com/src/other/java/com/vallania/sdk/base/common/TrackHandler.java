/*
 * Sends tracking-URL requests with two layers of de-duplication shared through static maps.
 * handleTrack pulls the URLs and options out of a parameter map and hands each URL to
 * dispatchTrack. Under a per-URL lock from urlLocks, dispatchTrack skips a URL whose
 * trackedUrlExpiry entry has not expired, registers the caller's callback in pendingCallbacks, and
 * sends only if the URL is not already in trackingUrls. sendTrackRequest picks OkHttp (an executor
 * task or RequestDispatcher) or a Volley queue and hands it a TrackRequestListener; finishTrack
 * reports one result to every pending callback and clears the lock and in-flight entry.
 * recordTrackedUrl stores expiry values and prunes the map once it grows.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.paramter.UrlRequest;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdUnitSettingHolder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.RequestDispatcher;
import com.vallania.sdk.base.network.RequestTarget;
import com.vallania.sdk.base.network.TrackDispatchCallback;
import com.vallania.sdk.base.network.TrackRequestErrorListener;
import com.vallania.sdk.base.network.TrackUrlTask;
import com.vallania.sdk.base.network.TrackingVolleyRequest;
import com.vallania.sdk.base.network.bean.RetryConfig;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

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

/**
 *
 *        Track 统一处理器
 *
 *        职责：
 *        1. 解析 trackUrl（支持单个/多个）
 *        2. 去重管理（防止同一个 track URL 在 expireTime 内重复请求）
 *        3. 发起网络请求
 *        4. 处理结果回调
 */
public abstract class TrackHandler {

    /**
     * Track URL expiry map.
     * Key: url, Value: absolute expiry timestamp in milliseconds.
     */
    public static final ConcurrentHashMap<String, Long> trackedUrlExpiry = new ConcurrentHashMap<>();

    /** Guards against concurrent cleanup runs. */
    public static final AtomicBoolean cleanupRunning = new AtomicBoolean(false);

    /**
     * URLs with a request in flight. A ConcurrentLinkedQueue alone cannot make contains-then-add
     * atomic, so dispatchTrack and finishTrack both hold this queue's monitor while checking or
     * changing it; contains is a linear scan over the queue.
     */
    public static final ConcurrentLinkedQueue<String> trackingUrls = new ConcurrentLinkedQueue<String>();

    // Store every callback per URL so concurrent callers all get notified.
    public static final HashMap<String, List<TrackUrlResultCallback>> pendingCallbacks = new HashMap<>();

    /**
     * Per-URL ReentrantLock map; get-or-create happens inside a synchronized block.
     */
    public static final ConcurrentHashMap<String, Lock> urlLocks = new ConcurrentHashMap<>();

    /**
     * Parses the track URLs from params and dispatches each one.
     */
    public static void handleTrack(final Map<String, Object> params,
                                   final ApiResultCallback callback) {
        try {
            // If params is null, parseTrackUrls returns an empty list from its own catch, and the
            // containsKey call below then throws, so nothing is dispatched.
            final List<String> urls = parseTrackUrls(params);
            // Default window of 10, used when params has no expireTime; a negative value is
            // clamped to 0 below. Here it is only passed on through dispatchTrack to
            // sendTrackRequest and its listener.
            int expireTime = 10;
            // expireTime must be a non-null Number. Any other value throws, the catch below
            // handles it, and no URL is dispatched.
            if (params.containsKey("expireTime")) {
                expireTime = ((Number) params.get("expireTime")).intValue();
            }
            if (expireTime < 0) {
                expireTime = 0;
            }
            // Prefer an explicit override; otherwise resolve the value from the cached ad unit config.
            final int maxRetryCtn = resolveMaxRetryCount(params);
            // Optional trackSource from params.
            final String trackSource = (params.get("trackSource") != null)
                    ? String.valueOf(params.get("trackSource")).trim() : null;
            // Blank or whitespace-only values become null, so "  " and a missing key are treated
            // the same downstream.
            final String _trackSource = (trackSource != null && !trackSource.isEmpty()) ? trackSource : null;
            // Optional trackUrlType from params.
            final String trackUrlType = (params.get("trackUrlType") != null)
                    ? String.valueOf(params.get("trackUrlType")).trim() : null;
            final String _trackUrlType = (trackUrlType != null && !trackUrlType.isEmpty()) ? trackUrlType : null;
            // Flow context injected by upstream callers, if any.
            final Object _ctxObj = params.get("trackMetricsContext");
            // A value that is not a FlowContext is ignored rather than causing a cast failure.
            final FlowContext _ctx = (_ctxObj instanceof FlowContext) ? (FlowContext) _ctxObj : null;
            // Dispatch/network traces are only emitted for impression events.
            final boolean _reportOn = "impression".equals(_trackUrlType);
            // schedule for concurrent execution with per-URL locking and retry
            for (String url : urls) {
                final String trackUrl = url;
                // start dispatch timing right before dispatchTrack.
                final long _dispatchStartMs = SystemClock.elapsedRealtime();
                // The start event is emitted per URL, so a list of three impression URLs yields
                // three track_url_start events; a failure while emitting is logged and does not
                // stop the dispatch.
                if (_reportOn && TrackHelper.isReportEnabled()) {
                    try {
                        TrackManager.getInstance().dispatchEvent(
                                new TrackEvent(_ctx, "track_url_start")
                                        .put("track_url", trackUrl));
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper] trackUrlStart failed: " + e);
                    }
                }
                // Each URL gets its own TrackUrlResultCallback, which wraps the caller's callback
                // together with the report flag, the context and that URL's dispatch start time.
                dispatchTrack(trackUrl, _trackSource, _trackUrlType, expireTime, maxRetryCtn, _reportOn,
                        _ctx, new TrackUrlResultCallback(_reportOn, _ctx, _dispatchStartMs, callback));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] handleTrack failed: " + e);
        }
    }

    /**
     * Dispatches a single track URL with a per-URL ReentrantLock.
     * Flow: getLock -> lock -> dedup check -> unlock -> add pending callback -> send request if not in flight.
     */
    public static void dispatchTrack(final String trackUrl, final String trackSource, final String trackUrlType,
                                     int expireTime, final int maxRetryCtn, boolean reportOn, FlowContext ctx,
                                     final TrackUrlResultCallback trackUrlCallback) {
        // An empty or null URL, including a null element parsed from a String[], fails immediately
        // with status -1 and never touches the lock or the dedup maps.
        if (TextUtils.isEmpty(trackUrl)) {
            ApiResult trackUrlApiResult = new ApiResult(false, trackUrl,
                    "trackUrl is empty", false, maxRetryCtn, trackSource);
            trackUrlApiResult.statusCode = -1;
            trackUrlCallback.onResult(trackUrlApiResult);
            return;
        }
        Lock lock = null;
        try {
            lock = getLock(trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] getLock Failed: " + e);
        }
        // if lock unavailable, treat as send failure rather than unsafe bypass
        if (lock == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getLock returned null for url: " + trackUrl);
            ApiResult trackUrlApiResult = new ApiResult(false, trackUrl,
                    "lock unavailable", false, maxRetryCtn, trackSource);
            trackUrlApiResult.statusCode = -1;
            trackUrlCallback.onResult(trackUrlApiResult);
            return;
        }
        boolean calledCallback = false;
        boolean sendTrackFlag = false;
        try {
            lock.lock();
            // An entry that is missing or expired allows sending; an expired entry is removed.
            boolean dedupPresent = trackedUrlExpiry.containsKey(trackUrl);
            if (dedupPresent) {
                Long expiryTime = trackedUrlExpiry.get(trackUrl);
                long now = System.currentTimeMillis();
                // Example: with a stored entry of 1,000 and now at 900, the send is suppressed; at
                // now 1,000 or later, the entry is removed and the URL goes out again. A null
                // value also counts as expired.
                if (expiryTime != null && now < expiryTime) {
                    sendTrackFlag = false;
                } else {
                    sendTrackFlag = true;
                    trackedUrlExpiry.remove(trackUrl);
                }
            } else {
                sendTrackFlag = true;
            }

            if (!sendTrackFlag) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start track Url, but the url is tracked and not expiry, return. url = " + trackUrl);
                // A suppressed duplicate is reported to the caller as a successful result rather
                // than a failure, and the caller does not join pendingCallbacks.
                ApiResult trackUrlApiResult = new ApiResult(true, trackUrl, "", true, maxRetryCtn, trackSource);
                trackUrlCallback.onResult(trackUrlApiResult);
                calledCallback = true;
                // The lock entry is dropped while it is still held; the local reference keeps the
                // unlock below valid, and the next getLock for this URL creates a fresh lock.
                removeLock(trackUrl);
            }
        } finally {
            lock.unlock();
        }

        if (calledCallback) {
            return;
        }
        // register as pending first so every concurrent caller gets notified on completion
        addPendingCallback(trackUrl, trackUrlCallback);
        // second dedup gate: skip sending while a request for this URL is in flight
        boolean alreadyTracking;
        // The callback was registered before this check, so a caller that finds the URL in flight
        // is notified by the finishTrack of the request already running.
        synchronized (trackingUrls) {
            alreadyTracking = trackingUrls.contains(trackUrl);
            if (!alreadyTracking) {
                trackingUrls.add(trackUrl);
            }
        }
        // Only the first caller sends; later callers for the same URL just wait in
        // pendingCallbacks.
        if (alreadyTracking) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start track Url, but the url is tracking, url = " + trackUrl);
        } else {
            // enqueue for execution (Volley) / start directly (OkHttp)
            sendTrackRequest(trackUrl, trackSource, trackUrlType, expireTime, 0, maxRetryCtn, reportOn, ctx);
        }
    }

    /** Returns the retry ceiling. Priority: explicit override > cached unit config > 3. */
    public static int resolveMaxRetryCount(Map<String, Object> params) {
        // Null params fall back to the default of 3.
        if (params == null) return 3;
        try {
            // 1. explicit override via params - only honored >= 0
            Object maxRetryOverride = params.get("max_track_retry_ctn");
            if (maxRetryOverride instanceof Number) {
                int override = ((Number) maxRetryOverride).intValue();
                // A negative override such as -1 is ignored, and resolution continues with the
                // unit config.
                if (override >= 0) return override;
            }
            // 2. cached ad unit config keyed by (unitId, adType).
            Object unitIdObj = params.get("unitId");
            // pid is consulted only when unitId is absent or null.
            if (unitIdObj == null) unitIdObj = params.get("pid");
            Object adTypeObj = params.get("adType");
            if (unitIdObj != null && adTypeObj != null) {
                String unitId = String.valueOf(unitIdObj);
                // -1 marks an adType that is not numeric, such as the String "2"; that skips the
                // unit-config lookup and yields 3.
                int adTypeInt = -1;
                if (adTypeObj instanceof Integer) {
                    adTypeInt = (Integer) adTypeObj;
                } else if (adTypeObj instanceof Number) {
                    adTypeInt = ((Number) adTypeObj).intValue();
                }
                if (!TextUtils.isEmpty(unitId) && adTypeInt >= 0) {
                    AdUnitType adType = AdUnitType.fromValue(adTypeInt);
                    // Example: unitId "abc" with adType 2 returns that unit's maxTrackRetryCount.
                    // Any exception from fromValue or the lookup is logged, and the method returns
                    // 3.
                    return AdUnitSettingHolder.INSTANCE.getUnitConfig(adType, unitId).maxTrackRetryCount;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e.getMessage());
        }
        return 3;
    }

    /**
     * Sends the track request through OkHttp or Volley, depending on AdSettings.useOkHttp().
     */
    public static void sendTrackRequest(final String trackUrl, final String trackSource, final String trackUrlType,
            int expireTime, final int startRequestTs, final int maxRetryCtn, final boolean reportOn, final FlowContext ctx) {
        // Only impression and click URLs can be high priority, and only when the global config
        // exists and has trackFlag 1.
        boolean isSpecialEvent = "impression".equals(trackUrlType) || "click".equals(trackUrlType);
        AdSettings adSettings = SettingsHolder.settings;
        boolean highPriority = adSettings.config != null
                && adSettings.config.trackFlag == 1
                && isSpecialEvent;
        // Transport label, sent as the method field of the network-start event and handed to the
        // listener.
        final String _changePath = adSettings.useOkHttp() ? "okhttp" : "volley";
        final long _innerStartNetMs = SystemClock.elapsedRealtime();
        // emit trackUrlNetworkStart before dispatching.
        if (reportOn && TrackHelper.isReportEnabled()) {
            try {
                // startRequestTs is the retry index, 0 on the first send from dispatchTrack, and
                // is reported as retry_count.
                TrackManager.getInstance().dispatchEvent(
                        new TrackEvent(ctx, "track_url_network_start")
                                .put("track_url", trackUrl)
                                .put("retry_count", Integer.valueOf(startRequestTs))
                                .putString("method", _changePath));
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHelper] trackUrlNetworkStart failed: " + e);
            }
        }
        Context context = AppContextHolder.getInstance().getContext();
        // One listener per call carries everything needed to report the outcome, and both
        // transport paths deliver their results through it.
        final TrackRequestListener listener = new TrackRequestListener(reportOn, ctx, trackUrl,
                startRequestTs, _changePath, _innerStartNetMs,
                trackSource, expireTime, maxRetryCtn, trackUrlType);
        List<String> urls = Arrays.asList(trackUrl);
        // A missing context ends the request through finishTrack with status -1. That also
        // notifies the pending callbacks and clears the in-flight entry, so later calls can send
        // again.
        if (TextUtils.isEmpty(trackUrl) || urls == null || context == null) {
            finishTrack(trackUrl, trackSource, "context unavailable", -1, startRequestTs);
            return;
        }

        if (adSettings.useOkHttp()) {
            // trackImmediateExecution 1 runs a TrackUrlTask directly on TaskExecutor; any other
            // value goes through RequestDispatcher.
            boolean isImmediateExecution = (adSettings.config.trackImmediateExecution == 1);
            for (String url : urls) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                try {
                    if (isImmediateExecution) {
                        // Run the request as a task on the executor
                        TrackUrlTask task = new TrackUrlTask(listener, context, url);
                        if (highPriority) {
                            TaskExecutor.executeHighPriority(task);
                        } else {
                            TaskExecutor.execute(task);
                        }
                    } else {
                        // Default path -- route through RequestDispatcher
                        AdSettings _s = SettingsHolder.settings;
                        // The dispatch target comes from the configured track domain's base URL,
                        // not from the URL being tracked.
                        RequestTarget target = RequestTarget.fromUrl(
                                _s.config.getDomainConfig().getTrackDomain().baseUrl);
                        RetryConfig retryConfig = _s.config.retryConfig;
                        int retryCount = retryConfig.enabled ? retryConfig.retryCount : 0;
                        // High-priority events are dispatched at priority 3, others at 2.
                        int _priority = highPriority ? 3 : 2;
                        RequestDispatcher.dispatch(
                                url, target, _priority,
                                new TrackDispatchCallback(listener));
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track start url = " + url);
                } catch (Throwable t) {
                    // Catching Throwable keeps any failure here inside this loop; the wrapped
                    // error goes to the same listener used for asynchronous results.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "TrackingRequest direct failed for url: " + url, t);
                    // report the synchronous dispatch failure through the listener
                    TrackingVolleyRequest.deliverError(listener, new VolleyError(t));
                }
            }
        } else {
            RequestQueue requestQueue = Networking.getTrackingRequestQueue();
            for (String url : urls) {
                if (TextUtils.isEmpty(url)) {
                    continue;
                }

                // The Volley path wraps the shared listener in a new TrackRequestErrorListener for
                // each request.
                final TrackRequestErrorListener listener2 = new TrackRequestErrorListener(listener);
                // method 0: GET
                UrlRequest trackingRequest = new UrlRequest(0, url);
                TrackingVolleyRequest volleyRequest = new TrackingVolleyRequest(context, trackingRequest, listener2);
                // The priority flag has to be set before the request is queued.
                volleyRequest.highPriority = highPriority;
                requestQueue.add(volleyRequest);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track start url = " + url);
            }
        }
    }

    /**
     * Completes a track request: notifies all pending callbacks, then releases the URL's lock
     * and in-flight entry.
     */
    public static void finishTrack(String trackUrl, String trackSource, String code, int status, int retryCount) {
        // Holding the trackingUrls monitor for the whole call keeps dispatchTrack's in-flight
        // check from running between notification and removal.
        synchronized (trackingUrls) {
            try {
                // The result is built as a failure carrying the given code and status; retryCount
                // fills the slot where dispatchTrack passes maxRetryCtn.
                ApiResult trackUrlApiResult = new ApiResult(false, trackUrl, code, false, retryCount, trackSource);
                trackUrlApiResult.statusCode = status;
                notifyPendingCallbacks(trackUrl, trackUrlApiResult);
            } finally {
                // Cleanup runs in finally, so the URL becomes sendable again even if building or
                // notifying the result fails.
                removeLock(trackUrl);
                trackingUrls.remove(trackUrl);
            }
        }
    }

    /** Records the expiry timestamp of a tracked URL; runs a cleanup once the map reaches 256 entries. */
    public static void recordTrackedUrl(String trackUrl, long currentMillis) {
        // dispatchTrack and the cleanup below both compare the stored value against the wall clock
        // as an expiry timestamp.
        trackedUrlExpiry.put(trackUrl, currentMillis);
        // compareAndSet lets only one thread prune at a time; threads calling concurrently skip
        // cleanup and return after their put.
        if (trackedUrlExpiry.size() >= 256 && cleanupRunning.compareAndSet(false, true)) {
            try {
                long now = System.currentTimeMillis();
                Iterator<Map.Entry<String, Long>> it = trackedUrlExpiry.entrySet().iterator();
                while (it.hasNext()) {
                    Long expiry = it.next().getValue();
                    // Null or past expiry values are removed first; ConcurrentHashMap iterators
                    // allow remove while other threads write.
                    if (expiry == null || now >= expiry) {
                        it.remove();
                    }
                }
                // Evict down to 1024 entries to bound memory.
                if (trackedUrlExpiry.size() > 1024) {
                    // Example: 1,030 unexpired entries left after the purge leads to evicting 6,
                    // leaving 1,024. Reaching 256 triggers the purge, but eviction happens only
                    // above 1,024.
                    evictEarliestExpiring(trackedUrlExpiry.size() - 1024);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] cleanupUrlMapIfNeeded failed: " + e);
            } finally {
                cleanupRunning.set(false);
            }
        }
    }

    /** Evicts the given number of entries with the earliest expiry. */
    public static void evictEarliestExpiring(int count) {
        // Zero or negative counts do nothing.
        if (count <= 0) return;
        // collect and sort entries by expiry time, then remove the earliest ones
        try {
            // The entries are copied into a list so they can be sorted with ExpiryOrderComparator
            // without touching the live map.
            ArrayList<Map.Entry<String, Long>> entries = new ArrayList<>(trackedUrlExpiry.entrySet());
            Collections.sort(entries, new ExpiryOrderComparator());
            int removed = 0;
            for (Map.Entry<String, Long> entry : entries) {
                if (removed >= count) break;
                // conditional removal -- only remove if value unchanged.
                if (trackedUrlExpiry.remove(entry.getKey(), entry.getValue())) {
                    removed++;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] evictEarliestExpiring failed: " + e);
        }
    }

    /**
     * Adds callback to pending list for concurrent same-URL requests.
     */
    public static void addPendingCallback(String trackUrl, TrackUrlResultCallback callback) {
        try {
            // pendingCallbacks is a plain HashMap, so every read and write goes through its
            // monitor. A callback added twice is kept twice and is notified twice.
            synchronized (pendingCallbacks) {
                List<TrackUrlResultCallback> listeners = pendingCallbacks.get(trackUrl);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                    pendingCallbacks.put(trackUrl, listeners);
                }
                listeners.add(callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] addToPendingTask Failed: " + e);
        }
    }

    public static ArrayList<String> parseTrackUrls(Map<String, Object> params) {
        ArrayList<String> trackUrls = new ArrayList<String>();
        try {
            // A null params map throws here and is caught, yielding an empty list; a trackUrl of
            // any other type also yields an empty list.
            if (!params.containsKey("trackUrl")) return trackUrls;
            Object trackUrl = params.get("trackUrl");
            // customData map for {key} placeholder replacement
            Object customData = params.get("customData");
            if (trackUrl instanceof String) {
                trackUrls.add(replaceCustomPlaceholders((String) trackUrl, customData));
            } else if (trackUrl instanceof List) {
                // Non-String list elements are skipped, and the input order is preserved.
                for (Object url : (List) trackUrl) {
                    if (url instanceof String)
                        trackUrls.add(replaceCustomPlaceholders((String) url, customData));
                }
            } else if (trackUrl instanceof String[]) {
                // Null array elements are not filtered out; they come back from
                // replaceCustomPlaceholders as null and later get the empty-URL failure in
                // dispatchTrack.
                for (String url : (String[]) trackUrl) {
                    trackUrls.add(replaceCustomPlaceholders(url, customData));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] parseTrackUrls Failed: " + e);
        }
        return trackUrls;
    }

    /**
     * Replaces {key} placeholders in URL using customData map.
     */
    public static String replaceCustomPlaceholders(String url, Object customData) {
        // Example: "a?u={uid}&s={sid}" with customData {uid=42, sid=null} becomes "a?u=42&s=". A
        // customData that is not a Map leaves the URL unchanged.
        if (customData == null) return url;
        try {
            if (customData instanceof Map) {
                Map<?, ?> dataMap = (Map<?, ?>) customData;
                for (Map.Entry<?, ?> entry : dataMap.entrySet()) {
                    // A non-String key throws ClassCastException. Replacements already applied are
                    // kept because url is reassigned on each pass, and they are applied in the
                    // map's iteration order.
                    String key = (String) entry.getKey();
                    Object val = entry.getValue();
                    String placeholder = "{" + key + "}";
                    url = url.replace(placeholder, val != null ? val.toString() : "");
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] replaceCustomPlaceholders Failed: " + e);
        }
        return url;
    }

    /**
     * Notifies all pending callbacks, then removes them from pendingCallbacks.
     */
    public static void notifyPendingCallbacks(String trackUrl, ApiResult result) {
        try {
            synchronized (pendingCallbacks) {
                // Callbacks run while this monitor is held, so addPendingCallback on other threads
                // waits until all of them return. Null entries are skipped.
                List<TrackUrlResultCallback> listeners = pendingCallbacks.get(trackUrl);
                if (listeners != null && !listeners.isEmpty()) {
                    // notify all callbacks
                    for (TrackUrlResultCallback cb : listeners) {
                        if (cb != null) {
                            cb.onResult(result);
                        }
                    }
                    // remove all
                    pendingCallbacks.remove(trackUrl);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] callbackPendingTaskFinished Failed: " + e);
        }
    }

    /**
     * Atomically gets or creates the lock for the given URL.
     */
    private static Lock getLock(String trackUrl) {
        // Synchronizing on urlLocks makes get-or-create atomic, so concurrent first calls for a
        // URL share one lock instance until removeLock drops it.
        synchronized (urlLocks) {
            Lock lock = urlLocks.get(trackUrl);
            if (lock == null) {
                lock = new ReentrantLock();
                urlLocks.put(trackUrl, lock);
            }
            return lock;
        }
    }

    /**
     * Removes URL lock entry after use to prevent unbounded map growth.
     */
    public static void removeLock(String trackUrl) {
        try {
            // A later getLock for the same URL creates a new lock, while a thread already holding
            // the removed lock keeps using it.
            urlLocks.remove(trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TrackHandler] removeLock Failed: " + e);
        }
    }
}
