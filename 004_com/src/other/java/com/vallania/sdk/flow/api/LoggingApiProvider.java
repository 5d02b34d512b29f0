/*
 * Takes logging calls by method name and routes them down two separate paths. "collect" builds a
 * TrackEvent with JSON extras from a TrackEventData and posts it to TrackManager's handler.
 * "collectBatch" queues LogEntry items in memory, which are later drained in batches and POSTed as
 * one JSON array to uploadUrl. A drain starts when the queue reaches batchSize, on an explicit
 * "flush", or from a periodic task on the scheduled executor. Within this class that task is only
 * scheduled through restartAutoFlushTask. The setter methods change the URL, batch size, interval
 * and auto-flush switch at run time, and the static lock guards the flushing flag and the
 * replacement of the executor.
 */
package com.vallania.sdk.flow.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceMetadata;
import com.vallania.sdk.base.common.metadata.MetadataProvider;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.JsonUtils;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.flow.context.ComponentContext;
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
 * 日志记录API提供者
 */
public class LoggingApiProvider implements ApiProvider {
    private static final String TAG = "LoggingApiProvider";
    
    // 日志收集队列
    public final LinkedBlockingQueue<LogEntry> logQueue = new LinkedBlockingQueue<>();
    
    // 上传线程池
    public final ExecutorService uploadExecutor = Executors.newCachedThreadPool();
    
    // 定时刷新线程池
    public volatile ScheduledExecutorService autoFlushExecutor = Executors.newScheduledThreadPool(1);
    
    // 线程安全锁
    public static final Object lock = new Object();
    
    // 上传地址（默认值，可通过参数配置）
    public String uploadUrl = "https://api.example/logs/upload";
    
    // 批量上传大小
    public int batchSize = 50;
    
    // 刷新间隔（毫秒）
    public int flushInterval = 30000;
    
    // 是否启用自动刷新
    public boolean autoFlushEnabled = true;
    
    // 标记是否正在刷新
    public boolean flushing = false;
    
    // 记录session唯一键映射（adSessionId -> sessionKey）
    public final ConcurrentHashMap<String, String> uniqueKeys = new ConcurrentHashMap<>();

    @Override
    public final void execute(final String method, final Object data, ComponentIntermediateState componentState, 
                       ComponentContext componentContext, boolean continueExecution, final ApiResultCallback callback) {
        // When continueExecution is true the work goes to the disk executor and execute returns
        // before any callback fires. Otherwise executeMethod runs on the caller's thread.
        // componentState and componentContext are not used.
        if (continueExecution) {
            // 异步执行
            ExecutorManager.runOnDiskExecutor(new Runnable() {
                @Override
                public void run() {
                    executeMethod(method, data, callback);
                }
            }, "LoggingApiProvider-execute");
        } else {
            // 同步执行
            executeMethod(method, data, callback);
        }
    }
    
    /**
     * 执行具体方法
     */
    public final void executeMethod(String method, Object data, ApiResultCallback callback) {
        // Known methods report true or false through the callback. An unknown name, or an
        // exception escaping the switch, reports null. A null method makes the switch throw
        // NullPointerException, so that case also ends in the null result.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: " + method);
            
            switch (method) {
                case "collect":
                    collect(data, callback);
                    break;
                    
                case "collectBatch":
                    collectBatch(data, callback);
                    break;
                    
                case "flush":
                    try {
                        // flushLogs catches its own exceptions, so this normally reports true.
                        // That includes the case where the queue was empty or another drain was
                        // running and nothing was taken. The HTTP post runs later on
                        // uploadExecutor, and its outcome is not reflected here.
                        flushLogs();
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " flush failed", e);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                    break;
                    
                case "setUploadUrl":
                    setUploadUrl(data, callback);
                    break;
                    
                case "setBatchSize":
                    setBatchSize(data, callback);
                    break;
                    
                case "setFlushInterval":
                    setFlushInterval(data, callback);
                    break;
                    
                case "enableAutoFlush":
                    enableAutoFlush(data, callback);
                    break;
                    
                // null here is distinct from the false that known methods return when they fail.
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Unknown method: " + method);
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " execute failed: " + method, e);
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
    
    /**
     * collect方法 - 收集单条日志
     */
    public static void collect(Object data, ApiResultCallback callback) {
        // collect is static and never touches logQueue; it sends straight to TrackManager. data
        // must be a TrackEventData. Any other type throws ClassCastException, which is caught
        // below and ends in false.
        try {
            TrackEventData trackEventData = (TrackEventData) data;
            if (trackEventData == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoggingApiProvider Invalid track data, data is null");
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            
            // Optional string fields are written only when non-empty, so a missing key means null
            // or "" on the source object. ad_child_type, event_ratio, flow_v, polling and both
            // recovery fields are always written.
            JSONObject extJsonObject = new JSONObject();
            if (!TextUtils.isEmpty(trackEventData.bidToken)) {
                extJsonObject.put("cache_id", trackEventData.bidToken);
            }
            if (!TextUtils.isEmpty(trackEventData.placement)) {
                extJsonObject.put("ad_from", trackEventData.placement);
            }
            if (!TextUtils.isEmpty(trackEventData.mediation)) {
                extJsonObject.put("mediation", trackEventData.mediation);
            }
            if (!TextUtils.isEmpty(trackEventData.requestId)) {
                extJsonObject.put("request_id", trackEventData.requestId);
            }
            extJsonObject.put("ad_child_type", trackEventData.adTypeCode);
            if (!TextUtils.isEmpty(trackEventData.adGroupId)) {
                extJsonObject.put("ad_group_id", trackEventData.adGroupId);
            }
            AppSettingManager appSettingManager = AppSettingHolder.instance;
            // The update-check task is submitted first, then eventRatio is read from appSetting at
            // once; the submission is not waited on.
            ExecutorManager.runOnDiskExecutor(new AppSettingInitTask(appSettingManager, false, "eventRatio"),
                    "AppSetting_checkUpdate"); // 校验eventRatio是否需要更新
            extJsonObject.put("event_ratio", appSettingManager.appSetting.eventRatio);
            if (!TextUtils.isEmpty(trackEventData.appTestIds)) {
                extJsonObject.put("app_group_id", trackEventData.appTestIds);
            }
            DeviceMetadata deviceMetadata = MetadataProvider.instance;
            if (deviceMetadata != null) {
                extJsonObject.put("network_type", deviceMetadata.getConnectType());
            }
            if (!TextUtils.isEmpty(trackEventData.dsp)) {
                extJsonObject.put("dsp", trackEventData.dsp);
            }
            if (!TextUtils.isEmpty(trackEventData.crid)) {
                extJsonObject.put("crid", trackEventData.crid);
            }
            if (!TextUtils.isEmpty(trackEventData.playTemplateId)) {
                extJsonObject.put("plat_template_id", trackEventData.playTemplateId);
            }
            if (!TextUtils.isEmpty(trackEventData.endCardTemplateId)) {
                extJsonObject.put("endcard_template_id", trackEventData.endCardTemplateId);
            }
            if (!TextUtils.isEmpty(trackEventData.adUnitId)) {
                extJsonObject.put("unit_id", trackEventData.adUnitId);
            }
            // A headerBidding of -1 leaves is_hb out; any other value, e.g. 0 or 1, is written as
            // is. The same value is copied unchanged onto the TrackEvent below.
            if (trackEventData.headerBidding != -1) {
                extJsonObject.put("is_hb", trackEventData.headerBidding);
            }
            
            extJsonObject.put("polling", trackEventData.autoLoad);
            extJsonObject.put("recovered_from_database", trackEventData.recoveredFromDatabase);
            extJsonObject.put("recovery_scene", trackEventData.recoveryScene);
            
            ExecutorManager.runOnDiskExecutor(new AppSettingInitTask(appSettingManager, false, "adFlowVersion"),
                    "AppSetting_checkUpdate"); // 校验adFlowVersion是否需要更新
            extJsonObject.put("flow_v", appSettingManager.appSetting.adFlowVersion);
            JsonUtils.putExtras(extJsonObject, trackEventData.extras);
            
            // 将可用内存信息添加到data中
            HashMap<String, Object> resultMap = trackEventData.params;
            // Available memory is put into trackEventData.params, the caller's own map, before
            // that map is merged into the JSON. When deviceMetadata is null the key is not added.
            // If the ActivityManager lookup or getMemoryInfo throws, 0 is recorded, so zero here
            // means the read failed rather than no free memory.
            if (deviceMetadata != null) {
                long availableMemory;
                try {
                    Context context = deviceMetadata.context;
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(mi);
                    availableMemory = mi.availMem;
                } catch (Exception e) {
                    availableMemory = 0L;
                }
                resultMap.put("available_memory", availableMemory);
            }
            
            JsonUtils.putMap(extJsonObject, resultMap);
            String eventType = trackEventData.tag;
            String adSessionId = trackEventData.sessionId;
            
            int mode = trackEventData.headerBidding;
            
            // 构建TrackEvent并发送
            TrackEvent trackEvent = new TrackEvent();
            // Each event gets a fresh random UUID and the current wall-clock millis. Version 1,
            // the application type and status 0 are fixed on this path.
            trackEvent.id = UUID.randomUUID().toString();
            trackEvent.data = extJsonObject;
            trackEvent.tag = eventType;
            trackEvent.version = 1;
            trackEvent.type = TrackEventType.TRACK_EVENT_TYPE_APPLICATION;
            trackEvent.status = 0;
            trackEvent.sessionId = adSessionId;
            trackEvent.headerBidding = mode;
            trackEvent.timestamp = System.currentTimeMillis();
            
            // The result of getInstance is discarded; only the static handlerHolder is read
            // afterwards. The event is posted as message what 0 with the TrackEvent as its object.
            // When handlerHolder is null nothing is sent, yet the callback below still gets true.
            TrackManager.getInstance();
            if (!ObjectUtil.isNull(TrackManager.handlerHolder)) {
                ((Handler) TrackManager.handlerHolder.handler).obtainMessage(0, trackEvent).sendToTarget();
            }
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " collect failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    
    /**
     * 批量收集日志
     */
    public final void collectBatch(Object data, ApiResultCallback callback) {
        // collectBatch expects a JSONArray of objects, each with adSessionId, eventName and an
        // optional eventData. Anything other than a JSONArray reports false without queuing
        // anything.
        try {
            if (data instanceof JSONArray) {
                JSONArray batchLogs = (JSONArray) data;
                for (int i = 0; i < batchLogs.length(); i++) {
                    JSONObject logData = batchLogs.getJSONObject(i);
                    String adSessionId = logData.optString("adSessionId");
                    String eventName = logData.optString("eventName");
                    Object eventData = logData.opt("eventData");
                    
                    // optString returns "" for a missing key, so such entries fail this check and
                    // are skipped without a log line. A non-object element makes getJSONObject
                    // throw. In that case entries before it stay queued, the rest are not read,
                    // and the callback gets false.
                    if (adSessionId != null && !adSessionId.isEmpty() && eventName != null && !eventName.isEmpty()) {
                        collectLog(adSessionId, eventName, eventData);
                    }
                }
                
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Invalid batch log data format");
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " collectBatch failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    
    /**
     * 设置上传地址
     */
    public final void setUploadUrl(Object data, ApiResultCallback callback) {
        // Any String is stored without validation; a malformed URL only shows up later as a logged
        // exception in uploadLogs. The field is read when an upload task actually runs, so a
        // change also affects batches already handed to uploadLogs but not yet started.
        try {
            if (data instanceof String) {
                uploadUrl = (String) data;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Upload URL set to: " + uploadUrl);
                
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Invalid upload URL format");
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " setUploadUrl failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    
    /**
     * 设置批量上传大小
     */
    public final void setBatchSize(Object data, ApiResultCallback callback) {
        try {
            // Only a boxed Integer is accepted, so a Long or Double reports false. batchSize is
            // used twice: as the queue length at which collectLog triggers a flush, and as the
            // most entries one flushLogs call takes. With 50, the 50th queued entry triggers a
            // flush that takes up to 50.
            if (data instanceof Integer) {
                batchSize = (Integer) data;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Batch size set to: " + batchSize);
                
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Invalid batch size format");
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " setBatchSize failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    
    /**
     * 设置刷新间隔
     */
    public final void setFlushInterval(Object data, ApiResultCallback callback) {
        try {
            // The value is in milliseconds and takes effect by restarting the periodic task on a
            // new executor. scheduleWithFixedDelay rejects 0 or less with
            // IllegalArgumentException, which startAutoFlush catches and logs. In that case this
            // callback still gets true but no periodic flush runs. While auto-flush is disabled,
            // the new value is stored and used on the next enable.
            if (data instanceof Integer) {
                flushInterval = (Integer) data;
                // 重启自动刷新任务
                restartAutoFlushTask();
                
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Flush interval set to: " + flushInterval + "ms");
                
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Invalid flush interval format");
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " setFlushInterval failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    
    /**
     * 启用/禁用自动刷新
     */
    public final void enableAutoFlush(Object data, ApiResultCallback callback) {
        try {
            if (data instanceof Boolean) {
                // Only a boxed Boolean is accepted. Enabling when already enabled still restarts,
                // so the next periodic flush comes a full interval after this call.
                autoFlushEnabled = (Boolean) data;
                
                // Disabling shuts the executor down. Enabling goes through restartAutoFlushTask,
                // which creates a fresh executor when the current one is shut down.
                if (autoFlushEnabled) {
                    restartAutoFlushTask();
                } else {
                    stopAutoFlush();
                }
                
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Auto flush " + (autoFlushEnabled ? "enabled" : "disabled"));
                
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Invalid auto flush parameter format");
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " enableAutoFlush failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }
    
    /**
     * 收集单条日志
     */
    public final void collectLog(String adSessionId, String eventName, Object eventData) {
        // logQueue is created without a capacity bound, so offer always succeeds and collectLog
        // never blocks. The flush it may trigger runs on uploadExecutor, not on the caller's
        // thread.
        try {
            // 生成唯一标识
            String uniqueKey = generateUniqueKey(adSessionId);
            
            // 创建日志条目
            LogEntry logEntry = new LogEntry();
            logEntry.uniqueKey = uniqueKey;
            logEntry.adSessionId = adSessionId;
            logEntry.eventName = eventName;
            logEntry.eventData = eventData;
            logEntry.timestamp = System.currentTimeMillis();
            
            // 添加到队列
            logQueue.offer(logEntry);
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Log collected: " + uniqueKey + " - " + eventName);
            
            // 如果达到批量大小，立即上传
            if (logQueue.size() >= batchSize) {
                // The size check is not atomic with other producers, so several callers can each
                // see the threshold reached and submit a flush. The flushing flag makes the
                // overlapping ones return early.
                uploadExecutor.execute(this::flushLogs);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " collectLog failed", e);
        }
    }
    
    /**
     * 生成唯一标识
     */
    public final String generateUniqueKey(String adSessionId) {
        // Each adSessionId gets one random key, kept in uniqueKeys for the life of the provider;
        // nothing in this class removes entries. The result looks like "<session UUID>_<current
        // millis>_<first 8 chars of a fresh UUID>". Entries of one session therefore share a
        // prefix but still differ. A null adSessionId makes ConcurrentHashMap.get throw
        // NullPointerException, so "" is returned.
        try {
            // 获取或生成session的唯一key
            String sessionKey = uniqueKeys.get(adSessionId);
            if (sessionKey == null) {
                String newKey = UUID.randomUUID().toString();
                // If two threads create a key for the same new session, putIfAbsent returns the
                // winner's key to the loser. The loser drops its own UUID and uses the winner's,
                // so the session keeps a single prefix.
                sessionKey = uniqueKeys.putIfAbsent(adSessionId, newKey);
                if (sessionKey == null) {
                    sessionKey = newKey;
                }
            }
            
            // 生成唯一标识：sessionKey + 时间戳 + 随机数
            return sessionKey + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [LoggingApiProvider] generateUniqueKey failed: ", e));
            return "";
        }
    }
    
    /**
     * 刷新日志队列
     */
    public final void flushLogs() {
        // lock is static, so it is shared by every instance, while flushing is per instance.
        // Checking and setting the flag under the lock lets only one caller per instance drain at
        // a time. Other callers, and any call on an empty queue, return at once without waiting.
        synchronized (lock) {
            if (flushing || logQueue.isEmpty()) {
                return;
            }
            
            flushing = true;
        }
        
        try {
            JSONArray logsToUpload = new JSONArray();
            int count = 0;
            
            // 从队列中取出日志
            while (!logQueue.isEmpty() && count < batchSize) {
                // isEmpty and poll are separate calls, so poll's null result is checked rather
                // than assumed non-null. Anything past batchSize waits for the next flush: with
                // 120 queued and batchSize 50, this call takes 50 and leaves 70.
                LogEntry logEntry = logQueue.poll();
                if (logEntry != null) {
                    JSONObject logJson = new JSONObject();
                    logJson.put("uniqueKey", logEntry.uniqueKey);
                    logJson.put("adSessionId", logEntry.adSessionId);
                    logJson.put("eventName", logEntry.eventName);
                    // eventData is stored as the raw object passed to collectLog. With Android's
                    // org.json, putting a null value leaves the key out.
                    logJson.put("eventData", logEntry.eventData);
                    logJson.put("timestamp", logEntry.timestamp);
                    
                    logsToUpload.put(logJson);
                    count++;
                }
            }
            
            // uploadLogs only submits the post, so the finally block clears flushing right after
            // hand-off. A later flush can therefore start while earlier posts are still in flight.
            if (logsToUpload.length() > 0) {
                uploadLogs(logsToUpload);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " flushLogs failed", e);
        } finally {
            synchronized (lock) {
                flushing = false;
            }
        }
    }
    
    /**
     * 上传日志到服务器
     */
    public final void uploadLogs(final JSONArray logs) {
        // Runs on uploadExecutor, a cached pool, so concurrent uploads can each get their own
        // thread. The body is the array as UTF-8 JSON, with 10-second connect and read timeouts.
        // The response code is only logged. A non-2xx code or an exception does not put the polled
        // entries back on logQueue, and the response body is never read.
        uploadExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(uploadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                
                // 发送数据
                String jsonData = logs.toString();
                // try-with-resources closes the request stream before getResponseCode sends the
                // request and waits for the reply.
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(jsonData.getBytes("UTF-8"));
                }
                
                // 读取响应
                int responseCode = connection.getResponseCode();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Logs uploaded: " + logs.length() + " logs, response: " + responseCode);
                
                if (responseCode >= 200 && responseCode < 300) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Log upload successful");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Log upload failed with response code: " + responseCode);
                }
                
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " uploadLogs failed", e);
            } finally {
                // disconnect runs in finally, so the connection is released whether the post
                // succeeded, got an error code, threw or timed out.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
    
    /**
     * 启动自动刷新
     */
    public final void startAutoFlush() {
        // Schedules only when auto-flush is on and the current executor is not shut down. Within
        // this class it is called only from restartAutoFlushTask, so a new provider has no
        // periodic task until setFlushInterval or enableAutoFlush(true) runs.
        if (autoFlushEnabled && !autoFlushExecutor.isShutdown()) {
            try {
                // flushInterval is both the first delay and the gap after each run ends. With
                // 30000, the first flush comes 30 s after scheduling and each later one 30 s after
                // the previous finishes, so a slow flush pushes the next one back.
                autoFlushExecutor.scheduleWithFixedDelay(
                    this::flushLogs,
                    flushInterval,
                    flushInterval,
                    TimeUnit.MILLISECONDS
                );
                
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Auto flush task started with interval: " + flushInterval + "ms");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " Failed to start auto flush task", e);
            }
        }
    }
    
    /**
     * 停止自动刷新
     */
    public final void stopAutoFlush() {
        try {
            // shutdown lets a flush already running finish. Under ScheduledThreadPoolExecutor's
            // default policy the periodic task does not run again afterwards. A shut-down executor
            // cannot take new tasks, which is why restartAutoFlushTask builds a new one.
            if (!autoFlushExecutor.isShutdown()) {
                autoFlushExecutor.shutdown();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Auto flush task stopped");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " Failed to stop auto flush task", e);
        }
    }
    
    /**
     * 重启自动刷新任务
     */
    public final void restartAutoFlushTask() {
        // The order matters. First the old executor is stopped so its periodic task ends, then it
        // is replaced under lock, then the task is scheduled on the new one. Because stopAutoFlush
        // normally leaves the executor shut down, each call builds a fresh executor. The field is
        // volatile, so other threads see the replacement reference.
        try {
            // 停止当前任务
            stopAutoFlush();
            
            // 重新创建执行器
            synchronized (lock) {
                if (autoFlushExecutor.isShutdown()) {
                    autoFlushExecutor = Executors.newScheduledThreadPool(1);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Created new ScheduledExecutor");
                }
            }
            
            // 启动新任务
            startAutoFlush();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [OMSDKApiProvider] restartAutoFlushTask failed: ", e));
        }
    }
    
    /**
     * 日志条目类
     */
    public static class LogEntry {
        /**
         * uniqueKey comes from generateUniqueKey, timestamp holds the millis at collection, and
         * eventData is the object as passed to collectLog.
         */
        public String uniqueKey;
        public String adSessionId;
        public String eventName;
        public Object eventData;
        public long timestamp;

        /**
         * The private constructor means only LoggingApiProvider creates entries, which it does in
         * collectLog.
         */
        private LogEntry() {}
    }
}
