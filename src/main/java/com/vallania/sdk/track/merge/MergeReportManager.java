/*
 * Batches tracked events in a local store and uploads them as one JSON array, or sends selected
 * events alone. handleEvent routes each event to a task on the single-thread executor, which
 * serializes all store work. Batch flushes come from the backlog size after an enqueue, from the
 * main-thread scheduler, or as follow-ups after a successful send. sendBatch builds the payload
 * and sendRequest picks Volley or OkHttp; both transports report back through listeners that queue
 * SendSuccessTask or SendFailureTask. startMergeReport resets stored statuses and arms the first
 * scheduled flush.
 */
package com.vallania.sdk.track.merge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.OkHttpDirectRequester;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventType;
import com.vallania.sdk.track.api.EventRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MergeReportManager {
    public final Context context;
    public final MergeTrackDao store;
    /**
     * One worker thread, so store writes, counts and deletes queued by the tasks never overlap and
     * run in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Elapsed-realtime stamp of the last batch flush. executeBatchReport writes it and
     * SendSuccessTask reads it on the executor, hence volatile.
     */
    public volatile long lastSendTime = 0;
    /**
     * Guards startMergeReport so that only the first call resets statuses and posts the scheduler.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Main-looper handler used to post the batch scheduler after the initial delay.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BatchScheduler batchScheduler = new BatchScheduler(this);

    public MergeReportManager() {
        Context appContext = AppContextHolder.getInstance().getContext();
        context = appContext;
        store = new MergeTrackDao(appContext);
        // Starting the clock at construction means SendSuccessTask's interval check measures from
        // creation until the first flush.
        lastSendTime = SystemClock.elapsedRealtime();
    }

    /**
     * Builds one upload object for an event, or returns null when the event is null or JSON
     * building throws. sendBatch treats a null or empty result as a failed event.
     */
    public static JSONObject composeMergeData(TrackEvent trackEvent, int mergeSite) {
        if (trackEvent != null) {
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("event_name", trackEvent.eventName);
                jSONObject.put("session_id", trackEvent.sessionId);
                jSONObject.put("event_id", trackEvent.eventId);
                jSONObject.put("create_time", trackEvent.eventStorageTime);
                // track_time is the wall-clock time of this send, separate from create_time, which
                // the event already carried.
                jSONObject.put("track_time", System.currentTimeMillis());
                jSONObject.put("polling", 0);
                TrackEventType trackEventType = trackEvent.eventType;
                if (trackEventType != null) {
                    // The event type's ordinal goes under retry, so events marked RETRY by
                    // SendFailureTask report that ordinal on the next attempt.
                    jSONObject.put("retry", trackEventType.ordinal());
                }
                // Immediate sends pass -1 and so carry no merge_site field.
                if (mergeSite >= 0) {
                    jSONObject.put("merge_site", mergeSite);
                }
                JSONObject jSONObject2 = trackEvent.eventData;
                if (jSONObject2 != null) {
                    // Custom data is copied last, so a data key such as event_name replaces the
                    // fixed field. Empty keys and values failing Checks.isValid are skipped.
                    Iterator<String> keys = jSONObject2.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        Object obj = jSONObject2.get(next);
                        if (!TextUtils.isEmpty(next) && Checks.isValid(obj)) {
                            jSONObject.put(next, obj);
                        }
                    }
                }
                return jSONObject;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager composeMergeData failed", e);
            }
        }
        return null;
    }

    public final void handleEvent(final TrackEvent event) {
        try {
            // Events with report mode 2 always bypass merging
            boolean sendAlone = true;
            // Other events are sent alone only when their name is on the merge whitelist.
            if (event.reportMode != 2) {
                sendAlone = MergeConfig.isWhitelisted(event.eventName);
            }
            if (!sendAlone) {
                try {
                    // Merged events are stored and counted on the executor. If the executor
                    // rejects the task, the event is only logged.
                    executor.execute(new EnqueueMergeTask(this, event));
                } catch (Throwable th) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager enqueueMerge failed", th);
                }
            } else {
                try {
                    // Sent as a one-event batch without being stored first.
                    executor.execute(new ReportImmediatelyTask(MergeReportManager.this, event));
                } catch (Throwable th2) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager reportImmediately failed", th2);
                }
            }
        } catch (Throwable th3) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager handleEvent failed", th3);
        }
    }

    public final void startMergeReport() {
        try {
            if (running.compareAndSet(false, true)) {
                // Queued first, so the status reset runs before any flush task later submitted to
                // the same executor.
                executor.execute(new StartMergeTask(this));
                int delaySeconds = 20;
                try {
                    int initDelaySec = SettingsHolder.instance.response.mergeInitDelaySec;
                    if (initDelaySec > 0) {
                        delaySeconds = initDelaySec;
                    }
                } catch (Throwable th2) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getMergeInitDelaySec failed", th2);
                }
                // The delay is the configured seconds, or 20 by default: a setting of 45 posts the
                // scheduler after 45000 ms.
                handler.postDelayed(batchScheduler, ((long) 1000) * ((long) (delaySeconds > 0 ? delaySeconds : 20)));
            }
        } catch (Throwable th4) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager startMergeReport failed", th4);
        }
    }

    public final void executeBatchReport(int mergeSite) {
        try {
            // Trimming happens before querying, so the batch is drawn from the capped store.
            checkDbLimit();
            ArrayList<TrackEvent> queryEvents = store.queryEvents(MergeConfig.getMergeMax());
            if (!queryEvents.isEmpty()) {
                // The queried rows are updated before sending. Success later deletes them, and
                // failure saves them again with status 3.
                store.updateEventStatus(queryEvents);
                // Resets the interval clock that SendSuccessTask reads.
                lastSendTime = SystemClock.elapsedRealtime();
                // dbCheck true makes a successful send look for further backlog instead of
                // applying the interval check.
                sendBatch(mergeSite, queryEvents, true);
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager executeBatchReportInternal failed", th);
        }
    }

    /**
     * Deletes the oldest stored events when the count exceeds mergeDbMax (default 5000), trimming
     * down to that limit minus deleteDbMax (default 200). If counting throws, nothing is deleted.
     */
    public final void checkDbLimit() {
        int countEvents;
        int limit = 5000;
        int deleteMargin = 200;
        try {
            countEvents = store.countEvents();
            try {
                int dbMax = SettingsHolder.instance.response.mergeDbMax;
                if (dbMax > 0) {
                    limit = dbMax;
                }
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getMergeDbMax failed", th);
            }
            try {
                int deleteMax = SettingsHolder.instance.response.deleteDbMax;
                if (deleteMax > 0) {
                    deleteMargin = deleteMax;
                }
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig getDeleteDbMax failed", th);
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager checkDbLimit failed", th);
            return;
        }
        if (deleteMargin <= 0) {
            deleteMargin = 200;
        }
        // Over the limit: trim down to (limit - delete margin) rows
        int deleteCount = 0;
        if (countEvents > limit) {
            int keepCount = limit - deleteMargin;
            // With limit 5000, margin 200 and 5100 stored, keep is 4800 and 300 rows are deleted.
            // A margin larger than the limit clamps keep to 0, so every stored row is deleted.
            deleteCount = countEvents - (keepCount >= 0 ? keepCount : 0);
        }
        if (deleteCount > 0) {
            try {
                store.deleteOldestEvents(deleteCount);
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager checkDbLimit failed", th);
            }
        }
    }

    /**
     * Splits the list into events that compose to JSON and events that do not. The composed ones
     * go out as one request and the rest go to handleSendFailure; any throw fails the whole list.
     */
    public final void sendBatch(final int mergeSite, final ArrayList<TrackEvent> arrayList, final boolean dbCheck) {
        try {
            if (!arrayList.isEmpty()) {
                AppSettingManager instance = SettingsHolder.instance;
                // The request targets the configured event URL with /event appended. If reading it
                // throws, the catch below saves the whole list again.
                final BaseAdParameter baseAdParameter = new BaseAdParameter(instance.response.eventUrl + "/event", 0);
                JSONArray jSONArray = new JSONArray();
                ArrayList arrayList2 = new ArrayList(arrayList.size());
                ArrayList arrayList3 = new ArrayList();
                for (int i = 0; i < arrayList.size(); i++) {
                    TrackEvent trackEvent = arrayList.get(i);
                    JSONObject composeMergeData = composeMergeData(trackEvent, mergeSite);
                    if (composeMergeData == null || composeMergeData.length() <= 0) {
                        // Null entries are dropped from the partial failure list.
                        if (trackEvent != null) {
                            arrayList3.add(trackEvent);
                        }
                    } else {
                        jSONArray.put(composeMergeData);
                        arrayList2.add(trackEvent);
                    }
                }
                if (jSONArray.length() == 0) {
                    // Nothing could be composed, so the whole original list is saved again as
                    // retries.
                    handleSendFailure(arrayList);
                    return;
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MergeReportManager send merge track data :" + jSONArray);
                baseAdParameter.addBody("data", jSONArray);
                if (!arrayList3.isEmpty()) {
                    handleSendFailure(arrayList3);
                }
                // Only the composed events are passed on, so a success deletes exactly what was
                // uploaded.
                sendRequest(baseAdParameter, arrayList2, dbCheck);
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager sendBatch failed", th);
            handleSendFailure(arrayList);
        }
    }

    /**
     * Chooses the transport by the consent setting. When it is off, the request goes on the Volley
     * queue with BatchSendListener; when it is on, it is posted directly through OkHttp with the
     * metrics API timeout and BatchSendCallback. A throw while enqueuing fails the events at once.
     */
    public final void sendRequest(BaseAdParameter baseAdParameter, ArrayList arrayList, boolean dbCheck) {
        AppSettingManager settings = SettingsHolder.instance;
        if (!settings.isConsentOn()) {
            try {
                Networking.getOtherRequestQueue().add(new EventRequest(context, baseAdParameter, new BatchSendListener(this, arrayList, dbCheck)));
                return;
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager sendRequest volley failed", th);
                handleSendFailure(arrayList);
                return;
            }
        } else {
            try {
                OkHttpDirectRequester.sendWithBodyCallback(baseAdParameter.getFullUrl(), baseAdParameter.getStringBody(), TimeoutConfig.fromSettings(settings.response.getGlobalConfig().getTimeouts().metricsApi), "MergeReport", new BatchSendCallback(this, arrayList, dbCheck));
            } catch (Throwable th2) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager sendRequest okhttp failed", th2);
                handleSendFailure(arrayList);
            }
        }
    }

    /**
     * Saves failed events back as retries on the executor. If the executor rejects the task, the
     * events are only logged.
     */
    public final void handleSendFailure(ArrayList<TrackEvent> arrayList) {
        try {
            executor.execute(new SendFailureTask(this, arrayList));
            return;
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportManager onSendFailure failed", th);
            return;
        }
    }
}
