/*
 * Sends tracking URLs over HTTP and avoids sending the same URL twice. handleTrack turns the
 * request map into URLs through parseTrackUrls and replacePlaceholders, then calls startTrack once
 * per URL. startTrack answers at once while the URL's trackExpiry time is still in the future.
 * Otherwise it queues the callback in pendingCallbacks and, unless the URL is already in
 * trackingUrls, sends one request whose TrackRequestListener later settles all four static
 * collections, which every caller shares.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.common.paramter.RequestParameter;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.TrackResponseListener;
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

public abstract class TrackHandler {
    /**
     * Expiry per URL in epoch milliseconds, written on success as now plus expireSeconds times
     * 1000; while the current time is below it, startTrack sends no request.
     */
    public static final HashMap trackExpiry = new HashMap<>();
    /**
     * URLs with a request in flight; the contains check and the add run together under a lock on
     * this queue, so only the first caller for a URL sends a request.
     */
    public static final ConcurrentLinkedQueue trackingUrls = new ConcurrentLinkedQueue<>();
    /**
     * Maps each URL to the callbacks waiting on its in-flight request; every access synchronizes
     * on this map.
     */
    public static final HashMap pendingCallbacks = new HashMap<>();
    /**
     * One lock per URL, created on demand in startTrack and removed once a result arrives; it
     * guards the expiry check.
     */
    public static final ConcurrentHashMap urlLocks = new ConcurrentHashMap<>();

    /**
     * When trackParams has no trackUrl key the list is empty and the callback is never called.
     * Each URL gets its own TrackResultCallback around the same caller callback, so the caller
     * hears once per URL. An exception thrown for one URL ends the loop, so later URLs are not
     * started.
     */
    public static void handleTrack(Map trackParams, ApiResultCallback callback) {
        try {
            ArrayList trackUrls = parseTrackUrls(trackParams);
            // expireTime defaults to 10 seconds, and negative values clamp to 0. A value that is
            // not a Number throws, the exception is caught below, and nothing is tracked.
            int expireSeconds = 10;
            if (trackParams.containsKey("expireTime")) {
                expireSeconds = ((Number) trackParams.get("expireTime")).intValue();
            }

            if (expireSeconds < 0) {
                expireSeconds = 0;
            }

            Iterator urlIterator = trackUrls.iterator();

            while(urlIterator.hasNext()) {
                String trackUrl = (String)urlIterator.next();
                startTrack(trackUrl, expireSeconds, new TrackResultCallback(callback));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] handleTrack failed: ", e));
        }
    }

    /**
     * Example: with expireSeconds 10, after a success at time T a second call for the same URL
     * before T plus 10000 ms reports at once and sends nothing, while a call during the request
     * only joins the waiting list.
     */
    public static void startTrack(String url, int expireSeconds, TrackResultCallback callback) {
        Lock lock = null;
        if (TextUtils.isEmpty(url)) {
            callback.onResult(new TrackResult(url, "trackUrl is empty"));
            return;
        }

        try {
            // Creation runs inside a block synchronized on urlLocks, so two threads racing on a
            // new URL get the same ReentrantLock.
            synchronized(urlLocks) {
                if ((Lock)urlLocks.get(url) == null) {
                    urlLocks.put(url, new ReentrantLock());
                }
            }

            lock = (Lock)urlLocks.get(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] getLock Failed: ", e));
        }

        try {
            lock.lock();
            // Expired entries are not removed here; such a URL falls through and is tracked again,
            // and a success overwrites its time.
            if (trackExpiry.containsKey(url)) {
                Long ex = (Long) trackExpiry.get(url);
                long currentTime = System.currentTimeMillis();
                if (ex != null && currentTime < ex) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start track Url, but the url is tracked and not expiry, return. url = " + url);
                    callback.onResult(new TrackResult(url, true));
                    removeUrlLock(url);
                    return;
                }
            }
        } finally {
            lock.unlock();
        }

        // The callback is queued before the in-flight check, so a caller that finds the URL
        // already tracking is still answered when the first request finishes.
        addPendingCallback(url, callback);
        synchronized (trackingUrls) {
            if (trackingUrls.contains(url)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start track Url, but the url is tracking, url = " + url);
                return;
            }

            trackingUrls.add(url);
        }
        Context context = AppContextHolder.getInstance().getContext();
        // With no context no request can be built, so the URL leaves trackingUrls and every
        // waiting callback, including those queued by other callers, gets the failure.
        if (context == null) {
            trackingUrls.remove(url);
            notifyPendingCallbacks(url, new TrackResult(url, "context is null"));
            return;
        }
        TrackRequestListener requestListener = new TrackRequestListener(url, expireSeconds);
        List trackUrls = Arrays.asList(url);
        if (!TextUtils.isEmpty(url) && trackUrls != null && context != null) {
            RequestQueue requestQueue = Networking.getTrackingRequestQueue();
            Iterator urlIterator = trackUrls.iterator();

            while (urlIterator.hasNext()) {
                String trackUrl = (String)urlIterator.next();
                if (!TextUtils.isEmpty(trackUrl)) {
                    TrackResponseListener listener = new TrackResponseListener(requestListener);
                    RequestParameter tracker = new RequestParameter(0, trackUrl);
                    TrackingRequest request = new TrackingRequest(context, tracker, listener);
                    requestQueue.add(request);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> track start url = ", trackUrl));
                }
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, url = " + url);
    }

    /**
     * trackUrl may be a single String, a List whose non-String items are skipped, or a String[];
     * any other type gives an empty list. If a failure happens part way, the URLs already added
     * are kept.
     */
    public static ArrayList parseTrackUrls(Map trackParams) {
        ArrayList trackUrls = new ArrayList();

        try {
            if (!trackParams.containsKey("trackUrl")) {
                return trackUrls;
            }

            Object customData = trackParams.get("customData");
            Object urls = trackParams.get("trackUrl");
            Iterator urlIterator;
            Object url;
            if (urls instanceof String) {
                trackUrls.add(replacePlaceholders((String)urls, customData));
            } else if (urls instanceof List) {
                urls = (List)urls;
                urlIterator = ((List) urls).iterator();

                while(urlIterator.hasNext()) {
                    url = urlIterator.next();
                    if (url instanceof String) {
                        trackUrls.add(replacePlaceholders((String) url, customData));
                    }
                }
            } else if (urls instanceof String[]) {
                String[] urlArray = (String[])((String[])urls);
                int length = urlArray.length;

                for(int i = 0; i < length; ++i) {
                    String url2 = urlArray[i];
                    trackUrls.add(replacePlaceholders(url2, customData));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] parseTrackUrls Failed: ", e));
        }

        return trackUrls;
    }

    /**
     * Each {key} becomes the value's toString, or an empty string for a null value; customData
     * that is not a Map leaves url unchanged. Example: a?id={uid} with customData {uid=42} gives
     * a?id=42. A non-String key throws, which is logged, and the replacements done so far are
     * kept.
     */
    public static String replacePlaceholders(String url, Object customData) {
        if (customData == null) {
            return url;
        } else {
            try {
                if (customData instanceof Map) {
                    Map customMap = (Map)customData;
                    Iterator entryIterator = customMap.entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) entryIterator.next();
                        String placeholder = "{" + (String)entry.getKey() + "}";
                        String value = entry.getValue() != null ? entry.getValue().toString() : "";
                        url = url.replace(placeholder, value);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] replaceCustomPlaceholders Failed: ", e));
            }
            return url;
        }
    }

    /**
     * All non-null callbacks get the same result while the map lock is held, then the entry is
     * removed so the next request starts a fresh list. If a callback throws, the rest are skipped
     * and the entry stays.
     */
    public static void notifyPendingCallbacks(String url, TrackResult result) {
        try {
            synchronized(pendingCallbacks) {
                List pending = (List)pendingCallbacks.get(url);
                if (pending != null && !pending.isEmpty()) {
                    Iterator callbackIterator = pending.iterator();

                    while(callbackIterator.hasNext()) {
                        ApiResultCallback callback = (ApiResultCallback)callbackIterator.next();
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }

                    pendingCallbacks.remove(url);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] callbackPendingTaskFinished Failed: ", e));
        }
    }

    /**
     * The list is created on first use, and duplicates are kept, so a callback added twice is
     * called twice.
     */
    public static void addPendingCallback(String url, TrackResultCallback callback) {
        try {
            synchronized (pendingCallbacks) {
                List pending = (List) pendingCallbacks.get(url);
                if (pending == null) {
                    pending = new ArrayList();
                    pendingCallbacks.put(url, pending);
                }
                pending.add(callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] addToPendingTask Failed: ", e));
        }
    }

    public static void removeUrlLock(String url) {
        try {
            urlLocks.remove(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] removeLock Failed: ", e));
        }
    }
}
