/*
 * Turns string-named commands into logging work, with two separate paths. On one path,
 * collectTrack builds a JSON payload from a TrackEventData and hands a TrackEvent straight to
 * TrackManager. On the other, collectLog and collectBatch queue LogEntry records in logQueue, and
 * flushLogs drains them in chunks of batchSize and hands each chunk to uploadLogs, which POSTs it
 * as JSON to uploadUrl on uploadExecutor. A flush starts when the queue reaches batchSize, on a
 * "flush" command, or on flushScheduler's periodic task. In this class that periodic task starts
 * only through restartAutoFlushTask, which setFlushInterval and enableAutoFlush(true) call. The
 * setters change uploadUrl, batchSize, flushInterval and autoFlushEnabled, which the flush and
 * upload steps read later.
 */
package com.vallania.sdk.flow.api;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.JsonArrayUtil;
import com.vallania.sdk.base.common.StringUtils;
import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackEventType;
import com.vallania.sdk.track.TrackManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logging API Provider
 * Supports batch logging, auto-flush, and unique key generation
 */
public class LoggingApiProvider implements ApiProvider {
    /**
     * Static, so one lock is shared by every instance; it guards only the swap of flushScheduler
     * in restartAutoFlushTask.
     */
    public static final Object SCHEDULER_LOCK = new Object();
    
    /**
     * Unbounded and thread-safe: collectLog offers from any caller thread, while flushLogs polls.
     */
    public final LinkedBlockingQueue<LogEntry> logQueue = new LinkedBlockingQueue<>();
    /**
     * Runs both the flushLogs tasks that collectLog triggers and every HTTP upload, creating
     * threads on demand.
     */
    public final ExecutorService uploadExecutor = Executors.newCachedThreadPool();
    /**
     * Volatile because restartAutoFlushTask may replace it with a new executor. A shut-down
     * scheduler rejects new tasks, so a replacement is the only way to resume periodic flushing.
     */
    public volatile ScheduledExecutorService flushScheduler = Executors.newScheduledThreadPool(1);
    
    /**
     * Read inside each upload task when it runs, so a setUploadUrl change applies to uploads that
     * start afterwards.
     */
    public String uploadUrl = CommonConstants.getUploadUrl();
    /**
     * Serves both as the queue size that triggers a flush in collectLog and as the maximum number
     * of entries per flushLogs call. With 50, queuing the 50th entry triggers a flush that sends
     * up to 50. setBatchSize accepts any Integer. With 0, flushLogs polls nothing and uploads
     * nothing.
     */
    public int batchSize = 50;
    /**
     * Used as both the initial delay and the delay between periodic flushes.
     */
    public int flushInterval = 30000; // 30 seconds in milliseconds
    /**
     * True by default, but scheduling begins only when restartAutoFlushTask reaches
     * startAutoFlush.
     */
    public boolean autoFlushEnabled = true;
    /**
     * Set inside synchronized(this) in flushLogs so that only one call builds a batch at a time,
     * and cleared in its finally block.
     */
    public volatile boolean flushing = false;
    /**
     * Maps each adSessionId to one base UUID for the keys built from it. Nothing in this class
     * removes entries, so there is one entry per distinct session id seen.
     */
    public final ConcurrentHashMap<String, String> uniqueKeys = new ConcurrentHashMap<>();
    
    /**
     * One queued record, turned into a JSON object by flushLogs. The private constructor still
     * lets this enclosing class create instances.
     */
    public static class LogEntry {
        public String uniqueKey;
        public String adSessionId;
        public String eventName;
        public Object eventData;
        public long timestamp;

        private LogEntry() {}
    }
    
    // execute under the names the trackers call.
    public final void submit(String methodName, Object data, ComponentIntermediateState request, ComponentContext context, boolean async, ApiResultCallback callback) { execute(methodName, data, request, context, async, callback); }

    /**
     * Same forwarding as submit. The request and context arguments reach execute, which does not
     * use them.
     */
    public final void logEvent(String methodName, Object data, ComponentIntermediateState request, ComponentContext context, boolean async, ApiResultCallback callback) { execute(methodName, data, request, context, async, callback); }

    /**
     * When isFast is true, dispatch runs as a ThreadPoolManager light task, so this returns before
     * any callback fires. Otherwise dispatch and the callback run on the caller's thread.
     */
    @Override
    public final void execute(String methodName, Object data, ComponentIntermediateState apiRequest, ComponentContext componentContext, boolean isFast, final ApiResultCallback apiResultCallback) {
        if (isFast) {
            ThreadPoolManager.executeLight(new Runnable() {
                @Override
                public void run() {
                    dispatch(methodName, data, apiResultCallback);
                }
            }, "LoggingApiProvider-execute");
        } else {
            dispatch(methodName, data, apiResultCallback);
        }
    }


    /**
     * Maps the method name to its handler. Known methods report true or false through the
     * callback, while an unknown name or an exception escaping a handler reports null. A null
     * methodName makes the switch throw NullPointerException, which lands in the outer catch.
     */
    public final void dispatch(String methodName, Object data, ApiResultCallback apiResultCallback) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider execute: " + methodName);
            
            switch (methodName) {
                case "collect":
                    collectTrack(data, apiResultCallback);
                    break;
                    
                case "setUploadUrl":
                    setUploadUrl(data, apiResultCallback);
                    break;
                    
                case "setBatchSize":
                    setBatchSize(data, apiResultCallback);
                    break;
                    
                case "setFlushInterval":
                    setFlushInterval(data, apiResultCallback);
                    break;
                    
                case "enableAutoFlush":
                    enableAutoFlush(data, apiResultCallback);
                    break;
                    
                // Runs the flush on the dispatching thread. true only means flushLogs returned;
                // the HTTP request happens later on uploadExecutor, so the result says nothing
                // about delivery. flushLogs catches its own exceptions internally.
                case "flush":
                    try {
                        flushLogs();
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(true);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider flush failed", e);
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(false);
                        }
                    }
                    break;
                
                case "collectBatch":
                    collectBatch(data, apiResultCallback);
                    break;
                    
                default:
                    // null, unlike the false that handlers report for bad arguments, marks a
                    // method name this provider does not handle.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"LoggingApiProvider Unknown method: ".concat(methodName)});
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(null);
                    }
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, StringUtils.concat("LoggingApiProvider execute failed: ", methodName), e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(null);
            }
        }
    }
    
    // Collect track using TrackEventData object
    public static void collectTrack(Object data, ApiResultCallback apiResultCallback) {
        // Static and uses no instance state. The event skips logQueue and the upload path entirely
        // and goes to TrackManager. Data of any other type fails the cast, and the catch below
        // reports false.
        try {
            // Extract TrackEventData object and convert to TrackEvent
            TrackEventData trackEventData = (TrackEventData) data;
            if (trackEventData == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid track data, data is null");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // Most string fields are written only when non-empty, so an absent value leaves its
            // key out rather than storing "".
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(trackEventData.extraInfo)) {
                jsonObject.put("cache_id", trackEventData.extraInfo);
            }
            if (!TextUtils.isEmpty(trackEventData.unusedTag)) {
                jsonObject.put("ad_from", trackEventData.unusedTag);
            }
            if (!TextUtils.isEmpty(trackEventData.mediation)) {
                jsonObject.put("mediation", trackEventData.mediation);
            }
            if (!TextUtils.isEmpty(trackEventData.templateStyleId)) {
                jsonObject.put("template_style_id", trackEventData.templateStyleId);
            }
            if (!TextUtils.isEmpty(trackEventData.requestId)) {
                jsonObject.put("request_id", trackEventData.requestId);
            }
            // Written unconditionally, with no sentinel check, unlike most neighbouring fields.
            jsonObject.put("ad_child_type", trackEventData.adTypeCode);
            if (!TextUtils.isEmpty(trackEventData.adGroupId)) {
                jsonObject.put("ad_group_id", trackEventData.adGroupId);
            }
            // SettingsHolder.instance is dereferenced without a check. If it is null, the next
            // line throws and the catch reports false. Its response, by contrast, is checked
            // before each use.
            AppSettingManager settingManager = SettingsHolder.instance;
            if (settingManager.response != null) {
                jsonObject.put("event_ratio", settingManager.response.eventRatio);
            }
            // Stored as the string "true" or "false", not as a JSON boolean.
            jsonObject.put("is_mraid", String.valueOf(trackEventData.mraid));
            if (settingManager.response != null && !TextUtils.isEmpty(settingManager.response.appsettingTestIds)) {
                jsonObject.put("appsetting_test_ids", settingManager.response.appsettingTestIds);
            }
            if (!TextUtils.isEmpty(trackEventData.adTypeTestIds)) {
                jsonObject.put("adtypesetting_test_ids", trackEventData.adTypeTestIds);
            }
            if (!TextUtils.isEmpty(trackEventData.settingValue)) {
                jsonObject.put("unitsetting_test_ids", trackEventData.settingValue);
            }
            // Optional. When it is null, network_type, available_memory and is_gdpr_area are all
            // left out.
            DeviceMetadata metadata = MetadataHolder.instance;
            if (metadata != null) {
                jsonObject.put("network_type", metadata.getConnectionType());
            }
            if (!TextUtils.isEmpty(trackEventData.dsp)) {
                jsonObject.put("dsp", trackEventData.dsp);
            }
            if (!TextUtils.isEmpty(trackEventData.crid)) {
                jsonObject.put("crid", trackEventData.crid);
            }
            if (!TextUtils.isEmpty(trackEventData.adomain)) {
                jsonObject.put("adomain", trackEventData.adomain);
            }
            if (!TextUtils.isEmpty(trackEventData.adTemplateId)) {
                jsonObject.put("plat_template_id", trackEventData.adTemplateId);
            }
            if (!TextUtils.isEmpty(trackEventData.endcard1Id)) {
                jsonObject.put("endcard_template_id", trackEventData.endcard1Id);
            }
            // campaignType and hbFlag use -1 as the "not set" value, while accessoryType and
            // buttonAnimationType use 0. A field equal to its sentinel adds no key.
            if (trackEventData.campaignType != -1) {
                jsonObject.put("campaign_type", trackEventData.campaignType);
            }
            if (!TextUtils.isEmpty(trackEventData.adUnitId)) {
                jsonObject.put("unit_id", trackEventData.adUnitId);
            }
            if (trackEventData.accessoryType != 0) {
                jsonObject.put("accessory_id", trackEventData.accessoryType);
            }
            if (trackEventData.buttonAnimationType != 0) {
                jsonObject.put("cta_button_animation", trackEventData.buttonAnimationType);
            }
            if (!TextUtils.isEmpty(trackEventData.endcard2Id)) {
                jsonObject.put("endcard_template_id2", trackEventData.endcard2Id);
            }
            // Kept in a local because it is reused for event.isHb below.
            int hbFlag = trackEventData.hbFlag;
            if (hbFlag != -1) {
                jsonObject.put("is_hb", hbFlag);
            }
            if (!TextUtils.isEmpty(trackEventData.size)) {
                jsonObject.put("size", trackEventData.size);
            }
            // These three keys are written whatever their values.
            jsonObject.put("polling", trackEventData.autoLoad);
            jsonObject.put("recovered_from_database", trackEventData.recoveredFromDatabase);
            jsonObject.put("recovery_scene", trackEventData.recoveryScene);

            if (settingManager.response != null) {
                jsonObject.put("flow_v", settingManager.response.adFlowVersion);
            }
            // Both maps are merged after all the fixed keys above, dataMap first and extraDataMap
            // second.
            JsonArrayUtil.putData(jsonObject, trackEventData.dataMap);
            // This is the same map object the caller's TrackEventData holds, so the puts below
            // change the caller's map too.
            HashMap<String, Object> objectHashMap = trackEventData.extraDataMap;
            if (metadata != null) {
                long availableMemory;
                try {
                    // Any failure in the memory query records 0 instead of aborting the event.
                    ActivityManager mi = (ActivityManager) metadata.context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo2 = new ActivityManager.MemoryInfo();
                    mi.getMemoryInfo(memoryInfo2);
                    availableMemory = memoryInfo2.availMem;
                } catch (Exception e) {
                    // Memory info unavailable
                    availableMemory = 0L;
                }
                objectHashMap.put("available_memory", availableMemory);

                // Records -1 when no settings response is loaded.
                objectHashMap.put("is_gdpr_area", SettingsHolder.instance.response == null ? -1 : SettingsHolder.instance.response.isGdprArea);
            }

            JsonArrayUtil.putMap(jsonObject, objectHashMap);
            String sessionPrefixParam = trackEventData.eventName;
            String sessionIdParam = trackEventData.adSessionId;

            // Each event gets a fresh random id, priority 1, status 0 and a storage time of now.
            // hbFlag is copied as read, including -1.
            TrackEvent event = new TrackEvent();
            event.eventId = UUID.randomUUID().toString();
            event.eventData = jsonObject;
            event.eventName = sessionPrefixParam;
            event.eventPriority = 1;
            event.eventType = TrackEventType.TRACK_EVENT_TYPE_APPLICATION;
            event.eventStatus = 0;
            event.sessionId = sessionIdParam;
            event.isHb = hbFlag;
            event.eventStorageTime = System.currentTimeMillis();
            // true means the event was handed to TrackManager, not that it was delivered.
            TrackManager.getInstance().dispatch(event);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider collect failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }
    
    /**
     * Expects a JSONArray of objects carrying adSessionId, eventName and eventData. optString
     * returns "" for a missing key, so entries lacking either string are skipped silently. A
     * non-object element makes getJSONObject throw, which stops the loop. For example, in [ok, 5,
     * ok] the first entry stays queued, the third is never read, and the callback gets false.
     */
    public final void collectBatch(Object data, ApiResultCallback apiResultCallback) {
        try {
            if (data instanceof JSONArray) {
                JSONArray batchData = (JSONArray) data;
                
                for (int i = 0; i < batchData.length(); i++) {
                    JSONObject logObj = batchData.getJSONObject(i);
                    String adSessionId = logObj.optString("adSessionId");
                    String eventName = logObj.optString("eventName");
                    Object eventData = logObj.opt("eventData");
                    
                    if (adSessionId != null && !adSessionId.isEmpty() && eventName != null && !eventName.isEmpty()) {
                        collectLog(adSessionId, eventName, eventData);
                    }
                }
                
                // Reports true even when every entry was skipped.
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid batch log data format");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider collectBatch failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }
    
    /**
     * Accepts any String without validation, and a null argument reports false. The new value
     * applies to upload tasks that start after this.
     */
    public final void setUploadUrl(Object data, ApiResultCallback apiResultCallback) {
        try {
            if (data instanceof String) {
                uploadUrl = (String) data;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Upload URL set to: " + uploadUrl);
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid upload URL format");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider setUploadUrl failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }
    
    /**
     * Accepts any Integer, including zero or negatives. The new size applies from the next
     * collectLog check and flushLogs drain.
     */
    public final void setBatchSize(Object data, ApiResultCallback apiResultCallback) {
        try {
            if (data instanceof Integer) {
                batchSize = (Integer) data;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Batch size set to: " + batchSize);
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid batch size format");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider setBatchSize failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }
    
    /**
     * The interval is stored before the restart. If auto flush is disabled, the restart replaces
     * the scheduler, but startAutoFlush returns early, so nothing is scheduled. A value of 0 or
     * less makes scheduleWithFixedDelay throw IllegalArgumentException, which startAutoFlush
     * catches and logs, so the callback here still gets true.
     */
    public final void setFlushInterval(Object data, ApiResultCallback apiResultCallback) {
        try {
            if (data instanceof Integer) {
                flushInterval = (Integer) data;
                // Restart auto flush task with new interval
                restartAutoFlushTask();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Flush interval set to: " + flushInterval + "ms");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid flush interval format");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider setFlushInterval failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }
    
    /**
     * true rebuilds and starts the periodic task, and false shuts the scheduler down. Under
     * ScheduledThreadPoolExecutor's default policy, shutdown stops further periodic runs, while a
     * run already in progress finishes.
     */
    public final void enableAutoFlush(Object data, ApiResultCallback apiResultCallback) {
        try {
            if (data instanceof Boolean) {
                autoFlushEnabled = (Boolean) data;
                if (autoFlushEnabled) {
                    restartAutoFlushTask();
                } else {
                    stopAutoFlush();
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"LoggingApiProvider Auto flush ".concat(autoFlushEnabled ? "enabled" : "disabled")});
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid auto flush parameter format");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider enableAutoFlush failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }
    }
    
    /**
     * Errors are only logged, because this path has no callback. The size check comes after the
     * offer. With batchSize 50, the 50th entry submits a flush. While the queue stays at or above
     * 50, each new entry submits another flush, and the flushing flag makes overlapping ones
     * return at once.
     */
    public final void collectLog(String adSessionId, String eventName, Object eventData) {
        try {
            String uniqueKey = generateUniqueKey(adSessionId);
            LogEntry entry = new LogEntry();
            entry.uniqueKey = uniqueKey;
            entry.adSessionId = adSessionId;
            entry.eventName = eventName;
            entry.eventData = eventData;
            entry.timestamp = System.currentTimeMillis();
            
            // offer on an unbounded LinkedBlockingQueue does not reject entries, so its result is
            // not checked.
            logQueue.offer(entry);
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Log collected: " + uniqueKey + " - " + eventName);
            
            // Check if we should flush logs after adding the new log
            if (logQueue.size() >= batchSize) {
                uploadExecutor.execute(this::flushLogs);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider collectLog failed", e);
        }
    }
    
    /**
     * Builds the key as the session's base UUID, an underscore, the current millis, an underscore,
     * and the first 8 characters of a fresh UUID. Entries in one session share a prefix and still
     * differ. If two threads both see no base, putIfAbsent stores only the first, and the other
     * adopts it. A null adSessionId makes ConcurrentHashMap.get throw, and the key becomes "".
     */
    public final String generateUniqueKey(String adSessionId) {
        try {
            String baseKey = uniqueKeys.get(adSessionId);
            if (baseKey == null) {
                baseKey = UUID.randomUUID().toString();
                String existingKey = uniqueKeys.putIfAbsent(adSessionId, baseKey);
                if (existingKey != null) {
                    baseKey = existingKey;
                }
            }
            return baseKey + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [LoggingApiProvider] generateUniqueKey failed: ", e));
            return "";
        }
    }
    
    /**
     * The check-and-set of flushing happens under the lock, and the drain happens outside it. One
     * call sends at most batchSize entries. With 120 queued and batchSize 50, it sends 50 and
     * leaves 70 for later triggers. The flag clears as soon as the upload task is submitted, so a
     * new flush can start while an earlier request is still running.
     */
    public final void flushLogs() {
        synchronized (this) {
            // An empty queue returns here without setting the flag.
            if (flushing || logQueue.isEmpty()) {
                return;
            }
            flushing = true;
        }
        
        try {
            // Build a batch from the queue
            JSONArray batch = new JSONArray();
            int processed = 0;
            // poll can return null if the queue emptied after the isEmpty check. That iteration is
            // then not counted toward processed.
            while (!logQueue.isEmpty() && processed < batchSize) {
                LogEntry entry = logQueue.poll();
                if (entry != null) {
                    JSONObject logObj = new JSONObject();
                    logObj.put("uniqueKey", entry.uniqueKey);
                    logObj.put("adSessionId", entry.adSessionId);
                    logObj.put("eventName", entry.eventName);
                    // eventData is stored as given. org.json's put with a null value removes the
                    // key, so a null eventData leaves eventData out of the object.
                    logObj.put("eventData", entry.eventData);
                    logObj.put("timestamp", entry.timestamp);
                    batch.put(logObj);
                    processed++;
                }
            }
            
            if (batch.length() > 0) {
                uploadLogs(batch);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider flushLogs failed", e);
        } finally {
            // Clearing the flag in finally matters: if an exception left it set, every later
            // flushLogs call would return at the first check.
            flushing = false;
        }
    }
    
    /**
     * Returns immediately, and the request runs on uploadExecutor. The entries were already polled
     * from logQueue, so a thrown exception or a non-2xx response is only logged, and this batch is
     * not re-queued.
     */
    public final void uploadLogs(JSONArray batch) {
        uploadExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // uploadUrl is read when the task runs, not when it was submitted.
                URL url = new URL(uploadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                // Connecting and reading are each limited to 10 seconds, and an expiry surfaces as
                // an exception in the catch below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                
                // Send batch data
                String jsonData = batch.toString();
                // Try-with-resources closes the body stream before the response code is requested.
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(jsonData.getBytes("UTF-8"));
                }
                
                // Waits for the server's reply, so this is where a slow or failed request blocks
                // or throws.
                int responseCode = connection.getResponseCode();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Logs uploaded: " + batch.length() + " logs, response: " + responseCode);
                
                // Any status from 200 to 299 counts as success. Either way, the outcome is only
                // logged.
                if (responseCode >= 200 && responseCode < 300) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"LoggingApiProvider Log upload successful"});
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Log upload failed with response code: " + responseCode);
                }
                
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider uploadLogs failed", e);
            } finally {
                if (connection != null) {
                    // Runs on success or failure so the connection does not stay open after the
                    // task.
                    connection.disconnect();
                }
            }
        });
    }
    
    /**
     * Does nothing if auto flush is disabled or the scheduler is shut down. The first run comes
     * one full interval after this call. Calling it twice on the same scheduler adds two periodic
     * tasks. Catching Throwable covers the IllegalArgumentException from a non-positive interval.
     */
    public final void startAutoFlush() {
        if (!autoFlushEnabled || flushScheduler.isShutdown()) {
            return;
        }
        try {
            flushScheduler.scheduleWithFixedDelay(this::flushLogs, flushInterval, flushInterval, TimeUnit.MILLISECONDS);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Auto flush task started with interval: " + flushInterval + "ms");
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider Failed to start auto flush task", th);
        }
    }
    
    /**
     * Calls shutdown without waiting for termination. After this, startAutoFlush refuses to
     * schedule until restartAutoFlushTask installs a new scheduler.
     */
    public final void stopAutoFlush() {
        try {
            if (!flushScheduler.isShutdown()) {
                flushScheduler.shutdown();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Auto flush task stopped");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "LoggingApiProvider Failed to stop auto flush task", e);
        }
    }
    
    /**
     * The order is required: stop shuts the old scheduler, the locked block replaces any shut-down
     * scheduler, and start then schedules on the fresh one. Without the replacement,
     * startAutoFlush would return at its isShutdown check. Only the swap is under SCHEDULER_LOCK;
     * the stop and start calls run outside it.
     */
    public final void restartAutoFlushTask() {
        try {
            stopAutoFlush();
            synchronized (SCHEDULER_LOCK) {
                if (flushScheduler.isShutdown()) {
                    flushScheduler = Executors.newScheduledThreadPool(1);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Created new ScheduledExecutor");
                }
            }
            startAutoFlush();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [OMSDKApiProvider] restartAutoFlushTask failed: ", e));
        }
    }
}
