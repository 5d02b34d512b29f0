/*
 * Sorts each tracked event into one of three priority tiers and forwards it to the shared logging
 * provider unless privacy, remote settings, the report switch or a blocked device stops it. Once
 * the SDK is initialized, constructing an instance replaces the static session dispatcher and
 * wires in the logging provider held by ApiProviderManager, creating it on first use. Before
 * initialization, getInstance hands out a new instance with no provider, so events tracked then
 * are logged as failures and dropped.
 */
package com.vallania.sdk.track;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.authority.PrivacyAuthority;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.LoggingApiProvider;

import java.util.List;

public final class TrackManager {

    /**
     * Tags in this list get priority 2, which the remote not-report list and the reportEnabled
     * switch cannot suppress.
     */
    public static final List<String> priorityEvents = List.of(
            "load", "load_success", "load_failed", "show", "imp", "reward",
            "show_failed", "click", "crash", "dnt_status"
    );

    /**
     * Tags in this list get priority 1 unless they also appear in priorityEvents, which is checked
     * first.
     */
    public static final List<String> internalEvents = List.of(
            "INIT_STARTED", "INIT_FAILED", "load_request", "request_success", "request_failed",
            "load_ready", "isReady", "track_imp", "track_click", "close", "m_campaign_filtered",
            "load_lifecycle", "ad_expire", "ad_download_fail", "ad_render_fail",
            "ad_check_install_fail", "recovery_ad", "check_database",
            // Adapter track category
            "adapter_load", "adapter_show", "adapter_load_success", "adapter_load_failed",
            "adapter_imp", "adapter_show_failed", "adapter_click", "adapter_destroy",
            "adapter_bid_win", "adapter_bid_loss",
            "imp_callback", "endcard_show_callback", "ad_close_callback",
            "show_error_callback", "track_reward", "leave_app", "view_visible", "imp_standard",
            "banner_destroy"
    );

    /**
     * Static, so each instance built after initialization overwrites the dispatcher seen by all
     * callers.
     */
    public static TrackDispatcher session;
    public LoggingApiProvider loggingApiProvider;

    /**
     * When false, only priority 2 events are still reported.
     */
    public boolean reportEnabled = true;

    public TrackManager() {
        if (VallaNiaAds.isSdkInitialized()) {
            session = new TrackDispatcher();
            ApiProviderManager manager;
            if ((manager = ApiProviderManager.getInstance()).loggingApiProvider == null) {
                manager.loggingApiProvider = new LoggingApiProvider();
            }
            loggingApiProvider = manager.loggingApiProvider;
        }
    }

    /**
     * Any exception while checking initialization or reading the holder falls back to a fresh,
     * unshared instance.
     */
    public static TrackManager getInstance() {
        try {
            if (!VallaNiaAds.isSdkInitialized()) {
                return new TrackManager();
            }

            return TrackManagerHolder.INSTANCE;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> TrackManager getInstance failed: ", e));
            return new TrackManager();
        }

    }

    public final void trackEvent(TrackEventData e) {
        try {
            // A blocked request still passes for "dnt_status", so the do-not-track state itself
            // can be reported; with privacy blocking, a null tag throws here and ends in the catch
            // below.
            if (!PrivacyAuthority.getInstance().isRequestBlockedByPrivacy() || e.tag.equals("dnt_status")) {
                // 2: priority events, 1: internal events, 0: everything else
                int priority = 0;
                if (!TextUtils.isEmpty(e.tag)) {
                    if (priorityEvents.contains(e.tag)) {
                        priority = 2;
                    } else if (internalEvents.contains(e.tag)) {
                        priority = 1;
                    }
                }

                AppSettingManager settingManager = AppSettingHolder.INSTANCE;
                // Queues a settings check for the "eventNotReportPriority" key, then reads the
                // value the settings currently hold.
                ExecutorManager.execute(new AppSettingInitTask(settingManager, false, "eventNotReportPriority"), "AppSetting_checkUpdate");
                int[] shouldNotReportPriority = settingManager.settings.eventNotReportPriority;
                // Example: a setting of {0, 1} drops every event except priority 2 ones, while {2}
                // drops nothing because priority 2 skips this loop.
                if (shouldNotReportPriority != null && priority != 2) {
                    for (int i : shouldNotReportPriority) {
                        if (i == priority) {
                            return;
                        }
                    }
                }

                if (priority != 2 && !reportEnabled) {
                    return;
                }

                if (!AppSettingHolder.INSTANCE.isBlackDevice()) {
                    // Goes through getInstance rather than this, so before initialization the
                    // provider is null and the event is dropped with a log line.
                    TrackManager trackManager = TrackManager.getInstance();
                    LoggingApiProvider loggingApiProvider = trackManager.loggingApiProvider;
                    if (loggingApiProvider == null) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Metrics track failed,loggingApiProvider is null!");
                        return;
                    }
                    loggingApiProvider.report("collect", e, null, null, true, null);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Metrics track , user set do_not_track, return");
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ex);
        }
    }
}
