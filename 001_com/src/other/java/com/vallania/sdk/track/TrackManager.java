/*
 * Decides whether a tracking event may be reported and hands accepted events to a
 * LoggingApiProvider, or routes ad-unit events to merge-based reporting. getInstance returns
 * AdSessionTracker.INSTANCE once the SDK is initialized and otherwise builds a fresh TrackManager
 * that does no setup. trackMetric classifies event names, then applies the type filter,
 * trackingEnabled, the DNT setting and a no-fill rule, in that order.
 */
package com.vallania.sdk.track;

import android.os.Handler;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.ParamUtils;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.LoggingApiProvider;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.merge.MergeEventFilter;
import com.vallania.sdk.track.merge.MergeTracker;

import java.util.List;

/**
 * Singleton that sends tracking events.
 */
public final class TrackManager {

    /**
     * Static, and replaced by each constructor run while the SDK is initialized; dispatchEvent
     * reads its handler when merging is disabled.
     */
    public static MergeManager mergeManager;
    /**
     * When false, events that are neither metric nor merge events are dropped, as are load_failed
     * events carrying the no-fill error code.
     */
    public boolean trackingEnabled = true;

    /**
     * Names classified as type 2; these bypass the filteredTypes check and trackingEnabled, though
     * DNT still drops them.
     */
    public static final List metricEvents = List.of(
            "load",
            "load_success",
            "load_failed",
            "show",
            "imp",
            "reward",
            "show_failed",
            "click",
            "crash",
            "dnt_status",
            "click_start",
            "show_ad"
    );

    /**
     * Names classified as type 1, which filteredTypes can drop: filteredTypes {1} drops
     * "track_imp".
     */
    public static final List internalEventNames = List.of(
            "INIT_STARTED",
            "INIT_FAILED",

            "load_request",
            "request_success",
            "request_failed",
            "load_ready",
            "isReady",
            "track_imp",
            "track_click",

            "close",
            "m_campaign_filtered",

            "load_lifecycle",
            "ad_expire",
            "ad_download_fail",
            "ad_render_fail",
            "ad_check_install_fail",
            "recovery_ad",
            "check_database",

            "adapter_load",
            "adapter_show",
            "adapter_load_success",
            "adapter_load_failed",
            "adapter_imp",
            "adapter_show_failed",
            "adapter_click",
            "adapter_destroy",
            "adapter_bid_win",
            "adapter_bid_loss",

            "track_ad_imp_api",
            "track_ad_resp_imp",
            "track_ad_vast_imp",
            "track_ad_native_imp",

            "track_url_start",
            "track_url_result",

            "track_url_network_start",
            "track_url_network_result",

            "imp_callback",
            "endcard_show_callback",
            "ad_close_callback",
            "show_error_callback",
            "track_reward",

            "leave_app",
            "view_visible",
            "imp_standard",

            "banner_destroy",
            "click_open_cta_pop",
            "sdk_bidding_request",
            "sdk_bidding_success",
            "sdk_bidding_failed"
    );


    public LoggingApiProvider loggingApiProvider;


    public static TrackManager getInstance() {
        try {
            if (VallaNiaAds.isSdkInitialized()) {
                return AdSessionTracker.INSTANCE;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> TrackManager getInstance failed: ", e));
        }
        // Before initialization each call returns a new instance with a null loggingApiProvider.
        return new TrackManager();
    }

    public TrackManager() {
        if (VallaNiaAds.isSdkInitialized()) {
            mergeManager = new MergeManager();
            // The provider lives on the ApiProviderManager singleton and is created only if
            // absent, so initialized TrackManagers share it.
            ApiProviderManager apiManager = ApiProviderManager.getInstance();
            if (apiManager.loggingApiProvider == null) {
                apiManager.loggingApiProvider = new LoggingApiProvider();
            }
            loggingApiProvider = apiManager.loggingApiProvider;
            try {
                // MergeTracker starts only when mergeEnabled is 1; a failure while starting is
                // logged and does not stop construction.
                if (!isMergeEnabled()) {
                    return;
                }
                MergeTracker.INSTANCE.start();
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "TrackManager start merge init delay failed", e);
            }
        }
    }

    private static boolean isMergeEnabled() {
        try {
            return SettingsHolder.settings.trackConfig.mergeEnabled == 1;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "MergeReportConfig isMergeEnabled failed", e);
            return false;
        }
    }

    // 2 for metric events, 1 for internal events, 0 otherwise.
    private static int getEventType(String eventName) {
        // For example, "load" gives 2, "track_imp" gives 1, and an empty or unknown name gives 0.
        if (TextUtils.isEmpty(eventName)) {
            return 0;
        }
        if (metricEvents.contains(eventName)) {
            return 2;
        }
        if (internalEventNames.contains(eventName)) {
            return 1;
        }
        return 0;
    }

    public void trackMetric(TrackEvent event) {
        if (event == null) {
            return;
        }
        try {
            AuthorityManager.getInstance();
            int eventType = getEventType(event.eventName);
            int metricType = getEventType(event.eventName);
            // Permitted events, meaning metric names or names MergeEventFilter accepts, skip the
            // type filter and the trackingEnabled check below.
            boolean isPermit = metricType == 2 || MergeEventFilter.isMergeEvent(event.eventName);

            // A null trackConfig throws here; the outer catch logs it and the event is not sent.
            int[] types = SettingsHolder.settings.trackConfig.filteredTypes;

            if (types != null && !isPermit) {
                for (int t : types) {
                    if (t == eventType) {
                        return;
                    }
                }
            }

            if (!isPermit && !trackingEnabled) {
                return;
            }

            if (SettingsHolder.settings.isDntEnabled()) {
                return;
            }

            if (!TextUtils.isEmpty(event.eventName) && event.eventName.equals("load_failed")) {
                int errorCode = 0;
                try {
                    // A missing error_code unboxes null and throws; the catch keeps errorCode at
                    // 0, so the event continues.
                    errorCode = event.params != null ? ((Integer) event.params.get("error_code")) : 0;
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
                }
                if (errorCode == ComponentError.LOAD_FAILED_NO_FILL && !trackingEnabled) {
                    return;
                }
            }

            // The provider comes from getInstance rather than this instance, so an uninitialized
            // instance still reports through the initialized tracker's provider.
            TrackManager tracker = TrackManager.getInstance();

            if (tracker.loggingApiProvider != null) {
                tracker.loggingApiProvider.report("collect", event, null, null, true, null);
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Metrics track failed,loggingApiProvider is null!");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
        }
    }

    public static void dispatchEvent(AdUnitType unit) {
        try {
            // With merging disabled the unit is posted as message 0 to mergeManager's handler, and
            // is dropped when no mergeManager or handler exists; eventType is set only on the
            // merge path.
            if (!isMergeEnabled()) {
                if (ParamUtils.isNotNull(mergeManager)) {
                    Handler handler = mergeManager.handler;
                    if (handler != null) {
                        handler.obtainMessage(0, unit).sendToTarget();
                    }
                }
                return;
            }
            unit.eventType = getEventType(unit.eventName);
            MergeTracker.INSTANCE.dispatch(unit);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, e);
        }

    }
}
