/*
 * Filters and routes SDK tracking events. track sorts an event name into type 2 (metric), 1
 * (lifecycle) or 0 (other). It then drops the event if its type is in the server's filter list, if
 * metrics are off, if the device is blacklisted, or if it is a no-fill load_failed while metrics
 * are off; otherwise it submits the event to the LoggingApiProvider under "collect". The static
 * dispatch sends stored events either to the TrackDirector handler or to MergeTracker, depending
 * on the mergeEnabled setting. Before SDK init, getInstance returns fresh instances whose provider
 * is null, so track logs and drops every event.
 */
package com.vallania.sdk.track;

import android.os.Handler;
import android.text.TextUtils;

import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.LoggingApiProvider;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.merge.MergeConfig;
import com.vallania.sdk.track.merge.MergeTracker;

import java.util.HashMap;
import java.util.List;

public final class TrackManager {
    /**
     * Names here classify as type 2. track treats type 2 as whitelisted, so these events bypass
     * filterTypes and the metricsEnabled switch.
     */
    public static final List<String> metricEventNames = List.of("load", "load_success", "load_failed", "show", "imp", "reward", "show_failed", "click", "crash", "dnt_status", "click_start", "show_ad");
    /**
     * Names here classify as type 1. The metric list is checked first, so a name in both lists
     * would get type 2.
     */
    public static final List<String> lifecycleEventNames = List.of("INIT_STARTED", "INIT_FAILED", "load_request", "request_success", "request_failed", "load_ready", "isReady", "track_imp", "track_click", "close",
            "m_campaign_filtered", "load_lifecycle", "ad_expire", "ad_download_fail", "ad_render_fail",
            "ad_check_install_fail", "recovery_ad", "check_database", "adapter_load", "adapter_show",
            "adapter_load_success", "adapter_load_failed", "adapter_imp", "adapter_show_failed", "adapter_click",
            "adapter_destroy", "adapter_bid_win", "adapter_bid_loss",
            "imp_callback", "endcard_show_callback", "ad_close_callback",
            "show_error_callback",
            "track_reward", "leave_app", "view_visible", "imp_standard", "banner_destroy", "click_open_cta_pop",
            "sdk_bidding_request", "sdk_bidding_success", "sdk_bidding_failed");
    /**
     * Static and overwritten by every constructor call that runs after SDK init. The static
     * dispatch reads it when merge reporting is off.
     */
    public static TrackDirector mergeReporter;
    /**
     * When false, track drops every event that is not whitelisted, and also drops a load_failed
     * event that carries the no-fill error code.
     */
    public boolean metricsEnabled = true;
    /**
     * Shared through ApiProviderManager, so every instance built after init submits through the
     * same provider. It stays null on instances built before init.
     */
    public LoggingApiProvider loggingProvider;

    public TrackManager() {
        // Before init the constructor does nothing, which leaves loggingProvider null and
        // mergeReporter unchanged.
        if (!VallaNiaAds.isSdkInitialized()) {
            return;
        }
        mergeReporter = new TrackDirector();
        ApiProviderManager manager = ApiProviderManager.getInstance();
        // Creates the shared provider lazily so that later instances reuse it instead of replacing
        // it.
        if (manager.loggingApiProvider == null) {
            manager.loggingApiProvider = new LoggingApiProvider();
        }
        loggingProvider = manager.loggingApiProvider;
        try {
            boolean isMergeRepot = false;
            try {
                // Only the value 1 enables merging. A missing settings response throws, which is
                // logged, and merging stays off.
                isMergeRepot = SettingsHolder.INSTANCE.response.mergeEnabled == 1;
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig isMergeEnabled failed", e);
            }
            if (!isMergeRepot) {
                return;
            }
            // Merge reporting starts only when the setting enables it.
            MergeTracker.INSTANCE.startMergeReport();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "TrackManager start merge init delay failed", e);
        }
    }

    public static TrackManager getInstance() {
        TrackManager trackManager;
        try {
            // Only after init is the held singleton used. Before that, each call builds a new
            // instance whose provider is null.
            if (VallaNiaAds.isSdkInitialized()) { // 初始化后获取
                trackManager = TrackManagerHolder.instance;
            } else {
                trackManager = new TrackManager();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> TrackManager getInstance failed: " + e);
            // If the check or the holder access throws, a fresh instance is returned instead, so
            // callers never get null.
            trackManager = new TrackManager();
        }
        return trackManager;
    }

    /**
     * With merge reporting off, the event is posted to the TrackDirector handler as message 0. It
     * is dropped silently if mergeReporter fails Checks.isValid or has no handler.
     */
    public static void dispatch(TrackEvent event) {
        try {
            boolean isMergeRepot = false;
            try {
                isMergeRepot = SettingsHolder.INSTANCE.response.mergeEnabled == 1;
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig isMergeEnabled failed", e);
            }
            if (!isMergeRepot) {
                if (Checks.isValid(mergeReporter)) {
                    Handler handler = mergeReporter.handler;
                    if (handler != null) {
                        handler.obtainMessage(0, event).sendToTarget();
                    }
                }
                return;
            }
            // With merging on, the event's priority is set to its 0/1/2 type before MergeTracker
            // receives it.
            event.eventPriority = getEventTypeByEventName(event.eventName);
            MergeTracker.INSTANCE.handleEvent(event);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
        }
    }

    /**
     * The checks run in order: whitelist, type filter, metrics switch, black device, no-fill
     * load_failed, and then the provider. The first check that fails ends the call without
     * submitting anything.
     */
    public void track(TrackEventData data) {
        if (data == null) { // 为空丢弃
            return;
        }
        try {
            AuthorityManager.getInstance();
            int eventType = getEventTypeByEventName(data.eventName);
            int eventTypeByEventName = getEventTypeByEventName(data.eventName);
            boolean inWhiteList = false;
            // An event is whitelisted if it is a metric name or if MergeConfig lists it.
            if (eventTypeByEventName == 2 || MergeConfig.isWhitelisted(data.eventName)) {
                inWhiteList = true;
            }
            // For example, filterTypes {1} drops a non-whitelisted "close" event (type 1), and
            // including 0 drops every unlisted name.
            int[] filterTypes = SettingsHolder.INSTANCE.response.filterTypes;
            if (filterTypes != null && !inWhiteList) {
                for (int filterType : filterTypes) {
                    if (filterType == eventType) {
                        return;
                    }
                }
            }
            if (!inWhiteList && !metricsEnabled) { // metric总控，控制metric事件收集
                return;
            }
            // This check applies even to whitelisted events, so a blacklisted device sends
            // nothing.
            if (SettingsHolder.INSTANCE.isBlackDevice()) { // 为true时，丢弃埋点
                return;
            }
            // load_failed is a metric name, so it passes the whitelist. This extra check is what
            // lets the metrics switch still drop no-fill failures.
            if (!TextUtils.isEmpty(data.eventName) && data.eventName.equals("load_failed")) {
                int errorCode = 0;
                try {
                    HashMap<String, Object> dataMap = data.dataMap;
                    if (dataMap != null) {
                        // A missing error_code gives null, and unboxing it throws
                        // NullPointerException. That is caught and logged, and errorCode stays 0.
                        errorCode = (int) dataMap.get("error_code");
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
                }
                if (errorCode == ComponentError.LOAD_FAILED_NO_FILL && !metricsEnabled) { // metric总控，控制metric事件收集
                    return;
                }
            }
            // The provider is read from getInstance rather than from this object, so before init
            // it is null and the event is logged and dropped.
            LoggingApiProvider provider = getInstance().loggingProvider;
            if (provider == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Metrics track failed,loggingApiProvider is null!");
                return;
            }
            // The "collect" name and the remaining arguments are passed unchanged for every event
            // that reaches this point.
            provider.submit("collect", data, null, null, true, null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
        }
    }

    /** {@link #track} under the name most callers use. */
    public void trackEvent(TrackEventData data) {
        track(data);
    }

    /** {@link #track} under the name the ready check uses. */
    public void dispatchEvent(TrackEventData data) {
        track(data);
    }

    /** {@link #track} for an event still to be composed (a stored {@link TrackEvent} goes to the static dispatch). */
    public void dispatch(TrackEventData data) {
        track(data);
    }

    /** {@link #track} under the name the track helper uses. */
    public void trackMetric(TrackEventData data) {
        track(data);
    }

    /**
     * A null or empty name gives 0. For example, "load" gives 2, "close" gives 1, and any unlisted
     * name gives 0.
     */
    private static int getEventTypeByEventName(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            return 0;
        } else {
            if (metricEventNames.contains(eventName)) { // 属于matric事件
                return 2;
            } else if (lifecycleEventNames.contains(eventName)) { // 属于Lifecycle事件
                return 1;
            }
        }
        return 0; // 默认返回0
    }
}
