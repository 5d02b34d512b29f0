/*
 * Holds the SDK's server-delivered app settings as public fields, each starting at a constructor
 * default. parse builds an instance from a JSON string in three guarded stages: the top-level
 * keys, then global_config through NetworkConfig, then the remaining keys plus the nested setting
 * string, which parseSetting expands into its own fields. toJsonString writes back every top-level
 * key that parse reads, under the same names, so its output can be fed to parse again. A failure
 * in the first stage returns the instance at once, while a failure in a later stage only leaves
 * that stage's remaining fields at their defaults.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.config.NetworkConfig;
import com.vallania.sdk.base.common.util.JsonArrayUtil;
import com.vallania.sdk.base.network.bean.RetryConfig;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppSettingResponse {
    /**
     * This field and adLoadStrategyForNative both start at 2, and 2 is also parse's fallback when
     * their keys are missing.
     */
    public int adLoadStrategyForBanner;
    public int adLoadStrategyForNative;
    /**
     * Null on a fresh instance. parse stores "" when ad_flow_json is absent, and toJsonString
     * drops the key while the field is null.
     */
    public String adFlowJson;
    public String adFlowVersion;
    public boolean allowMixedContent;
    /**
     * Null until parse runs, which then falls back to "" when appsetting_test_ids is absent.
     */
    public String appsettingTestIds;
    /**
     * Null unless parse finds a non-empty auto_load_trigger array, so an empty array also leaves
     * it null and callers must check for null.
     */
    public int[] autoLoadTrigger;
    public int autoLoadMaxCount;
    /**
     * Read with optInt and widened to long. Both the constructor and parse fall back to 30000.
     */
    public long autoLoadInterval;
    public int autoLoadWifiOnly;
    /**
     * parse keeps this field and noFillCountDuration above zero by taking the absolute value and
     * replacing 0 with 24.
     */
    public int blackDeviceDuration;
    public int checkNetwork;
    public int checkReadyWithIo;
    public int coppaBlock;
    /**
     * This field, privacyIabPlan and dynamicGdprOpen are read only from the setting string inside
     * parseSetting, not from the top-level keys.
     */
    public int coppaPrivacyBlock;
    public int confInterval;
    public int privacyIabAgrees;
    public int privacyIabPlan;
    public int dbSelectNum;
    public int disclaimerEndcardShow;
    public int dntBlock;
    public int endCardClickTimeout;
    public double eventRatio;
    public String eventUrl;
    /**
     * Null until parse reads global_config, and it stays null if NetworkConfig.parse throws; read
     * it through getGlobalConfig, which creates a default on demand.
     */
    public NetworkConfig globalConfig;
    public int effectiveClickIntervalTime;
    public int viewClickType;
    public int exceptionEvent;
    public int httpProtocol;
    /**
     * False on a fresh instance. parse reads is_server_result with a false fallback, and
     * toJsonString writes it back, so a stored copy keeps the flag.
     */
    public boolean isServerResult;
    public int loadThreadPool;
    public int noFillCount;
    public int noFillCountDuration;
    public int ortMode;
    public int queryAdresponseFromDbOnce;
    public int recoveryFromDbSize;
    public int dynamicGdprOpen;
    public int enableForceRecovery;
    public int enableRecoveryWhenInit;
    public int sdkRealtimeEvent;
    public long serverTs;
    /**
     * parse falls back to this field's current value, which is the constructor's 0.
     */
    public int state;
    public String token;
    /**
     * Starts as RetryConfig.DISABLED. The third stage of parse replaces it with RetryConfig.parse
     * of request_retry_config, passing "" when that key is absent.
     */
    public RetryConfig requestRetryConfig;
    public boolean enableObtainUaWithMainThread;
    public int enableWebviewUaUpdate;
    public double visibleRate;
    public int webviewError;
    public int webviewHttpError;
    public int webviewReadyTimeoutMs;
    public int webviewSslError;
    /**
     * Comes from webview_base_url in the setting string, and CommonConstants.WEB_VIEW_BASEURL is
     * the fallback both here and in parseSetting.
     */
    public String webviewBaseUrl;

    /**
     * -1 is the default both here and in parse when is_gdpr_area is missing.
     */
    public int isGdprArea;
    public int gdprNoneActive;
    public int gdprtTcfTConsentFActive;
    /**
     * Raw text of the nested setting object. parse stores it and hands it to parseSetting, and
     * toJsonString writes only this string, so the fields parseSetting fills come back from it on
     * the next parse.
     */
    public String setting;
    /**
     * This field and each field below it through deleteDbMax are filled by parseSetting from the
     * setting string, so an empty setting string leaves the constructor values in place.
     */
    public int useHttpUrlConnection;
    public int enableDeeplinkSrcUrl;
    public int enableClickWebviewRedirect;
    public int useStreamParser;
    /**
     * This field and rewardCountdownText are not set in the constructor, so they stay null until
     * parseSetting runs on a non-empty setting string.
     */
    public String rewardReceivedText;
    public String rewardCountdownText;
    public int hideNavigation;
    public int useOkhttpDirect;
    public int okhttpPoolMaxIdle;
    public int okhttpPoolKeepAliveSec;
    public int enableBlockJavascriptAndFile;
    public int mainThreadCrashBgReport;
    public int mergeEnabled;
    public int mergeMax;
    public int mergeInitDelaySec;
    public int mergeIntervalSec;
    public int mergeDbMax;
    public String mergeWlist;
    public int deleteDbMax;
    /** Stored events sent with each event, 20 when unset. */
    public int trackBatchSize;
    /** Sent as app_group_id with ad requests when set. */
    public String appGroupId;
    /** Event types that tracking drops, unless whitelisted. */
    public int[] filterTypes;
    /** 1 makes the ready check also verify the cached files strictly. */
    public int strictReadyCheck;
    /** 1 lets cached ads serve banner loads; bannerV3CacheVerify does so for the other types. */
    public int bannerCacheVerify;
    public int bannerV3CacheVerify;
    /** Cached ads read per cache query. */
    public int videoCacheCount = 10;
    /** TCF consent string version. */
    public int tcfVersion = 2;
    /** Url parts a click may jump to; "all" admits any url. */
    public String[] jumpWhitelist = new String[0];
    /**
     * fullScreenVideoMute and nonFullScreenVideoMute are top-level keys. Their defaults are 0 and
     * 1 here, and parse uses the same fallbacks.
     */
    public int fullScreenVideoMute;
    public int nonFullScreenVideoMute;
    /**
     * Starts as "" and is filled from sdk_server_host in the setting string; getSdkServerHost
     * gives a read that is never null.
     */
    public String sdkServerHost;
    /**
     * This flag and enableBackupHost are read as JSON booleans from the setting string, with true
     * as the fallback in both places.
     */
    public boolean openDomainSwitch;
    public boolean enableBackupHost;
    /**
     * Holds two default hosts from CommonConstants. parse replaces the array only when
     * webview_hosts yields at least one entry, and toJsonString writes it only when it is
     * non-empty.
     */
    public String[] webviewHosts = new String[] {
            CommonConstants.VALLANIA_CDN_HOST,
            CommonConstants.DRAVIVAN_HOST
    };

    /**
     * An empty or null JSON string makes parse return an instance holding exactly these values.
     * Fields not assigned here, such as viewClickType, strictReadyCheck or eventPriorityTrigger,
     * start at 0, false or null.
     */
    public AppSettingResponse() {
        this.isServerResult = false;
        this.ortMode = 1;
        this.httpProtocol = 0;
        this.eventRatio = 1.0;
        this.eventUrl = CommonConstants.getDefaultEventUrl();
        this.exceptionEvent = 0;
        this.serverTs = 0;
        this.state = 0;
        this.confInterval = 3;
        this.adFlowVersion = "1.0";
        this.visibleRate = 0.7;
        this.token = "zMaticoobidding";
        this.checkNetwork = 0;
        this.webviewReadyTimeoutMs = 10000;
        this.allowMixedContent = true;
        this.noFillCount = 3000;
        this.noFillCountDuration = 24;
        this.blackDeviceDuration = 24;
        this.autoLoadWifiOnly = 0;
        this.dbSelectNum = 20;
        this.autoLoadMaxCount = 20;
        // 30 * 1000 = 30000, the same number parse uses as the fallback for auto_load_interval.
        this.autoLoadInterval = 30*1000;
        this.recoveryFromDbSize = 3;
        this.adLoadStrategyForBanner = 2;
        this.adLoadStrategyForNative = 2;
        this.queryAdresponseFromDbOnce = 5;
        this.disclaimerEndcardShow = 1;
        this.webviewError = 1;
        this.effectiveClickIntervalTime = 2000;
        this.loadThreadPool = 0;
        this.dntBlock = 1;
        this.coppaBlock = 1;
        this.coppaPrivacyBlock = 1;
        this.privacyIabPlan = 2;
        this.dynamicGdprOpen = 0;
        this.privacyIabAgrees = 1;
        this.isGdprArea = -1;
        this.gdprNoneActive = 1;
        this.gdprtTcfTConsentFActive = 1;
        this.endCardClickTimeout = 2000;
        this.requestRetryConfig = RetryConfig.DISABLED;
        this.enableObtainUaWithMainThread = true;
        this.enableWebviewUaUpdate = 0;
        this.useHttpUrlConnection = 0;
        this.enableDeeplinkSrcUrl = 1;
        this.enableClickWebviewRedirect = 1;
        this.useStreamParser = 0;
        this.useOkhttpDirect = 0;
        this.okhttpPoolMaxIdle = 5;
        this.okhttpPoolKeepAliveSec = 300;
        this.enableBlockJavascriptAndFile = 1;
        this.mainThreadCrashBgReport = 0;
        this.mergeEnabled = 0;
        this.mergeMax = 100;
        this.mergeInitDelaySec = 20;
        this.mergeIntervalSec = 30;
        this.mergeDbMax = 5000;
        this.mergeWlist = "";
        this.deleteDbMax = 200;
        this.fullScreenVideoMute = 0;
        this.nonFullScreenVideoMute = 1;
        this.sdkServerHost = "";
        this.openDomainSwitch = true;
        this.enableBackupHost = true;
        this.webviewBaseUrl = CommonConstants.WEB_VIEW_BASEURL;
    }

    /**
     * Returns "" in place of null, so callers can test for emptiness without a separate null
     * check.
     */
    public String getSdkServerHost() {
        try {
            return sdkServerHost == null ? "" : sdkServerHost;
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSettingResponse] getSdkServerHost failed: ", t));
            return "";
        }
    }

    /**
     * Null unless parse finds a non-empty event_priority_trigger array, in the same way as
     * autoLoadTrigger.
     */
    public int[] eventPriorityTrigger;

    /**
     * Creates a default NetworkConfig on the first call made while globalConfig is null and keeps
     * it in the field. Later calls return that same object, so this method never returns null.
     */
    public NetworkConfig getGlobalConfig() {
        if (null == globalConfig) {
            globalConfig = new NetworkConfig();
        }
        return globalConfig;
    }

    /** {@link #parse} under the name the stored settings loader uses. */
    public static AppSettingResponse fromJson(String jsonStr) {
        return parse(jsonStr);
    }

    /**
     * Works on a fresh instance, so any key that is absent, or that is skipped after an exception,
     * keeps its constructor default.
     */
    public static AppSettingResponse parse(String jsonStr) {
        AppSettingResponse appSettingResponse = new AppSettingResponse();
        // Null or empty input skips all parsing and returns the defaults unchanged.
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject rsp;
            try {
                // Text that is not a JSON object throws here and leads to the early return in the
                // catch below.
                rsp = new JSONObject(jsonStr);
                appSettingResponse.isServerResult = rsp.optBoolean("is_server_result", false);

                appSettingResponse.ortMode = rsp.optInt("ort", 1);
                appSettingResponse.httpProtocol = rsp.optInt("http_protocol", 0);

                appSettingResponse.eventRatio = rsp.optDouble("event_ratio", 1.0);
                appSettingResponse.eventUrl = rsp.optString("event_url", CommonConstants.DEFAULT_EVENT_URL);
                appSettingResponse.exceptionEvent = rsp.optInt("exception_event", 1);
                appSettingResponse.state = rsp.optInt("state", appSettingResponse.state);
                appSettingResponse.confInterval = rsp.optInt("conf_interval", 3);
                appSettingResponse.serverTs = rsp.optLong("server_ts", 0);

                appSettingResponse.adFlowVersion = rsp.optString("ad_flow_version", "1.0");
                appSettingResponse.adFlowJson = rsp.optString("ad_flow_json", "");
                appSettingResponse.visibleRate = rsp.optDouble("visible_rate", 0.7);
                appSettingResponse.token = rsp.optString("token", "zMaticoobidding");
                appSettingResponse.checkNetwork = rsp.optInt("check_network", 0);
                appSettingResponse.webviewReadyTimeoutMs = rsp.optInt("webview_ready_timeout_ms", 10_000);
                appSettingResponse.allowMixedContent = rsp.optBoolean("allow_mixed_content", true);
                appSettingResponse.noFillCount = rsp.optInt("no_fill_count", 3000);
                // Example: -12 becomes 12, while 0 becomes 24; a missing key also gives 24.
                appSettingResponse.noFillCountDuration = Math.abs(rsp.optInt("no_fill_count_duration", 24));
                if (0 == appSettingResponse.noFillCountDuration) {
                    appSettingResponse.noFillCountDuration = 24;
                }
                appSettingResponse.blackDeviceDuration = Math.abs(rsp.optInt("black_device_duration", 24));
                if (0 == appSettingResponse.blackDeviceDuration) {
                    appSettingResponse.blackDeviceDuration = 24;
                }

                appSettingResponse.autoLoadWifiOnly = rsp.optInt("auto_load_wifi_only", 0);
                appSettingResponse.autoLoadMaxCount = rsp.optInt("auto_load_max_count", 20);
                appSettingResponse.dbSelectNum = rsp.optInt("db_select_num", 20);
                // optInt truncates a fractional number, so 1500.7 becomes 1500.
                appSettingResponse.autoLoadInterval = rsp.optInt("auto_load_interval", 30 * 1000);
                JSONArray jsonArray = rsp.optJSONArray("auto_load_trigger");
                // An absent or empty array leaves the field null. getInt throws on an element that
                // cannot be read as an int, which aborts this whole first stage.
                if (jsonArray != null && jsonArray.length() > 0) {
                    appSettingResponse.autoLoadTrigger = new int[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        appSettingResponse.autoLoadTrigger[i] = jsonArray.getInt(i);
                    }
                }
                JSONArray eventJsonArray = rsp.optJSONArray("event_priority_trigger");
                if (eventJsonArray != null && eventJsonArray.length() > 0) {
                    appSettingResponse.eventPriorityTrigger = new int[eventJsonArray.length()];
                    for (int i = 0; i < eventJsonArray.length(); i++) {
                        appSettingResponse.eventPriorityTrigger[i] = eventJsonArray.getInt(i);
                    }
                }
                appSettingResponse.sdkRealtimeEvent = rsp.optInt("sdk_realtime_event", 0);
                appSettingResponse.recoveryFromDbSize = rsp.optInt("recovery_from_db_size", 3);
                appSettingResponse.enableRecoveryWhenInit = rsp.optInt("enable_recovery_when_init", 0);
                appSettingResponse.enableForceRecovery = rsp.optInt("enable_force_recovery", 0);
                appSettingResponse.checkReadyWithIo = rsp.optInt("check_ready_with_io", 0);

                // An empty result keeps the default hosts set by the field initializer.
                String[] webviewHosts = JsonArrayUtil.toStringArray(rsp.optJSONArray("webview_hosts"));
                if (webviewHosts.length > 0) {
                    appSettingResponse.webviewHosts = webviewHosts;
                }
                appSettingResponse.webviewError = rsp.optInt("webview_error", 1);
                appSettingResponse.webviewHttpError = rsp.optInt("webview_http_error", 0);
                appSettingResponse.webviewSslError = rsp.optInt("webview_ssl_error", 0);
                appSettingResponse.appsettingTestIds = rsp.optString("appsetting_test_ids", "");

            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AppSettingResponse] toResponse Failed: ", e));
                // Returning here skips global_config, the later keys and setting, so those keep
                // their constructor defaults, while fields already read in this block keep their
                // parsed values.
                return appSettingResponse;
            }

            try {
                // Wrapped in its own try so that a bad global_config does not block the keys that
                // follow. optString returns "" when the key is absent.
                appSettingResponse.globalConfig = NetworkConfig.parse(rsp.optString("global_config"));
            } catch (Exception ignore) {
            }

            try {
                appSettingResponse.disclaimerEndcardShow=rsp.optInt("disclaimer_endcard_show",1);
                appSettingResponse.adLoadStrategyForBanner = rsp.optInt("ad_load_strategy_for_banner", 2);
                appSettingResponse.adLoadStrategyForNative = rsp.optInt("ad_load_strategy_for_native", 2);
                appSettingResponse.queryAdresponseFromDbOnce = rsp.optInt("query_adresponse_from_db_once", 5);
                appSettingResponse.loadThreadPool = rsp.optInt("load_thread_pool", 1);
                appSettingResponse.viewClickType = rsp.optInt("view_click_type", 0);
                appSettingResponse.effectiveClickIntervalTime = rsp.optInt("effective_click_interval_time", 2000);
                appSettingResponse.dntBlock = rsp.optInt("dnt_block", 1);
                appSettingResponse.coppaBlock = rsp.optInt("coppa_block", 1);
                appSettingResponse.endCardClickTimeout = rsp.optInt("end_card_click_timeout", 2000);
                appSettingResponse.requestRetryConfig = RetryConfig.parse(rsp.optString("request_retry_config", ""));
                appSettingResponse.enableObtainUaWithMainThread = rsp.optBoolean("enable_obtain_ua_with_main_thread", true);
                appSettingResponse.enableWebviewUaUpdate = rsp.optInt("enable_webview_ua_update", 0);
                appSettingResponse.fullScreenVideoMute = rsp.optInt("full_screen_video_mute", 0);
                appSettingResponse.nonFullScreenVideoMute = rsp.optInt("non_full_screen_video_mute", 1);
                // GDPR 顶层字段
                appSettingResponse.gdprNoneActive = rsp.optInt("gdpr_none_active", 1);
                appSettingResponse.gdprtTcfTConsentFActive = rsp.optInt("gdprt_tcf_t_consent_f_active", 1);
                appSettingResponse.privacyIabAgrees = rsp.optInt("privacy_iab_agrees", 1);
                appSettingResponse.isGdprArea = rsp.optInt("is_gdpr_area", -1);
                // SDK Setting 指令开关集合
                appSettingResponse.setting = rsp.optString("setting", "");
                // Must run after setting has been stored. It changes the setting-driven fields
                // only when that string is non-empty, and it catches its own errors.
                parseSetting(appSettingResponse, appSettingResponse.setting);
            } catch (Exception e) {
                // Keys read before the failing line stay set, and every key after it keeps its
                // default.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AppSettingResponse] toResponse Failed: ", e));
            }
        }
        return appSettingResponse;
    }

    /**
     * 解析 Setting 字符串
     */
    public static void parseSetting(AppSettingResponse appSettingResponse, String settingJson) {
        // Empty or null input leaves every setting-driven field at its current value.
        if (TextUtils.isEmpty(settingJson)) {
            return;
        }
        try {
            // A malformed string throws here before any field changes, and the catch at the end of
            // this method logs it.
            JSONObject json = new JSONObject(settingJson);
            appSettingResponse.useHttpUrlConnection = json.optInt("use_http_url_connection", 0);
            appSettingResponse.enableDeeplinkSrcUrl = json.optInt("enable_deeplink_src_url", 1);
            appSettingResponse.enableBlockJavascriptAndFile = json.optInt("enable_block_javascript_and_file", 1);
            appSettingResponse.enableClickWebviewRedirect = json.optInt("enable_click_webview_redirect", 1);
            appSettingResponse.useStreamParser = json.optInt("use_stream_parser", 0);
            appSettingResponse.strictReadyCheck = json.optInt("strict_ready_check", 0);
            appSettingResponse.bannerCacheVerify = json.optInt("banner_cache_verify", 0);
            appSettingResponse.bannerV3CacheVerify = json.optInt("banner_v3_cache_verify", 0);
            appSettingResponse.videoCacheCount = json.optInt("video_cache_count", 10);
            appSettingResponse.tcfVersion = json.optInt("tcf_version", 2);
            // Unlike webview_hosts, a present but empty array replaces the list with an empty one,
            // while a missing key keeps the current list.
            JSONArray jumpWhitelist = json.optJSONArray("jump_whitelist");
            if (jumpWhitelist != null) {
                appSettingResponse.jumpWhitelist = new String[jumpWhitelist.length()];
                for (int i = 0; i < jumpWhitelist.length(); i++) {
                    appSettingResponse.jumpWhitelist[i] = jumpWhitelist.optString(i);
                }
            }
            // 激励广告文案，服务端下发
            appSettingResponse.rewardReceivedText = json.optString("reward_received_text", "Reward Received");
            // Formatting the fallback with the integer 5 gives "Rewards After 5s".
            appSettingResponse.rewardCountdownText = json.optString("reward_countdown_text", "Rewards After %ds");
            // App Shell UI 指令
            appSettingResponse.hideNavigation = json.optInt("hide_navigation", 0);
            // OkHttp 直连及连接池参数
            appSettingResponse.useOkhttpDirect = json.optInt("use_okhttp_direct", 0);
            appSettingResponse.okhttpPoolMaxIdle = json.optInt("okhttp_pool_max_idle", 5);
            appSettingResponse.okhttpPoolKeepAliveSec = json.optInt("okhttp_pool_keep_alive_sec", 300);
            // 主线程崩溃上报开关
            appSettingResponse.mainThreadCrashBgReport = json.optInt("main_thread_crash_bg_report", 0);
            // MERGE 批量请求参数
            appSettingResponse.mergeEnabled = json.optInt("merge_enabled", 0);
            appSettingResponse.mergeMax = json.optInt("merge_max", 100);
            appSettingResponse.mergeInitDelaySec = json.optInt("merge_init_delay_sec", 20);
            appSettingResponse.mergeIntervalSec = json.optInt("merge_interval_sec", 30);
            appSettingResponse.mergeDbMax = json.optInt("merge_db_max", 5000);
            appSettingResponse.mergeWlist = json.optString("merge_wlist", "");
            appSettingResponse.deleteDbMax = json.optInt("delete_db_max", 200);
            // COPPA 隐私块开关
            appSettingResponse.coppaPrivacyBlock = json.optInt("coppa_privacy_block", 1);
            // IAB 隐私方案
            appSettingResponse.privacyIabPlan = json.optInt("privacy_iab_plan", 2);
            // 动态 GDPR 开关
            appSettingResponse.dynamicGdprOpen = json.optInt("dynamic_gdpr_open", 0);
            // 上报主机地址
            appSettingResponse.sdkServerHost = json.optString("sdk_server_host", "");
            // 多域名切换开关 / 备用域名功能开关 / Webview 基础地址
            appSettingResponse.openDomainSwitch = json.optBoolean("open_domain_switch", true);
            appSettingResponse.enableBackupHost = json.optBoolean("enable_backup_host", true);
            appSettingResponse.webviewBaseUrl = json.optString("webview_base_url", CommonConstants.WEB_VIEW_BASEURL);
            // Logs only the three host-related values once the setting string has been read
            // successfully.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AppSettingResponse] parseSetting, sdk_server_host=" + appSettingResponse.sdkServerHost
                    + ", open_domain_switch=" + appSettingResponse.openDomainSwitch + ", enable_backup_host=" + appSettingResponse.enableBackupHost);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AppSettingResponse] parseSetting Failed: ", e));
        }
    }

    public static String toJsonString(AppSettingResponse appSettingResponse) {
        // A put with a null value removes the key from an org.json JSONObject, so null fields such
        // as adFlowJson or setting on a fresh instance do not appear in the output.
        JSONObject rspJson = new JSONObject();
        try {
            rspJson.put("is_server_result", appSettingResponse.isServerResult);
            rspJson.put("state", appSettingResponse.state);
            rspJson.put("conf_interval", appSettingResponse.confInterval);
            rspJson.put("ort", appSettingResponse.ortMode);
            rspJson.put("http_protocol", appSettingResponse.httpProtocol);
            rspJson.put("event_ratio", appSettingResponse.eventRatio);
            rspJson.put("event_url", appSettingResponse.eventUrl);
            rspJson.put("exception_event", appSettingResponse.exceptionEvent);
            rspJson.put("server_ts", appSettingResponse.serverTs);
            rspJson.put("ad_flow_version", appSettingResponse.adFlowVersion);
            rspJson.put("ad_flow_json", appSettingResponse.adFlowJson);
            rspJson.put("visible_rate", appSettingResponse.visibleRate);
            rspJson.put("token", appSettingResponse.token);

            rspJson.put("check_network", appSettingResponse.checkNetwork);
            rspJson.put("webview_ready_timeout_ms", appSettingResponse.webviewReadyTimeoutMs);
            rspJson.put("allow_mixed_content", appSettingResponse.allowMixedContent);
            rspJson.put("no_fill_count", appSettingResponse.noFillCount);
            rspJson.put("no_fill_count_duration", appSettingResponse.noFillCountDuration);
            rspJson.put("black_device_duration", appSettingResponse.blackDeviceDuration);

            // Each array put sits in its own try, so a failed conversion skips only that key and
            // the keys after it are still written.
            try {
                if (appSettingResponse.webviewHosts != null && appSettingResponse.webviewHosts.length > 0) {
                    rspJson.put("webview_hosts", new JSONArray(appSettingResponse.webviewHosts));
                }
            } catch (JSONException ignore) {
            }
            rspJson.put("webview_error", appSettingResponse.webviewError);
            rspJson.put("webview_http_error", appSettingResponse.webviewHttpError);
            rspJson.put("webview_ssl_error", appSettingResponse.webviewSslError);

            rspJson.put("auto_load_wifi_only", appSettingResponse.autoLoadWifiOnly);
            rspJson.put("auto_load_max_count", appSettingResponse.autoLoadMaxCount);
            rspJson.put("auto_load_interval", appSettingResponse.autoLoadInterval);
            rspJson.put("db_select_num", appSettingResponse.dbSelectNum);
            try {
                if (appSettingResponse.autoLoadTrigger != null && appSettingResponse.autoLoadTrigger.length > 0) {
                    rspJson.put("auto_load_trigger", new JSONArray(appSettingResponse.autoLoadTrigger));
                }
            } catch (JSONException ignore) {
            }
            try {
                if (appSettingResponse.eventPriorityTrigger != null && appSettingResponse.eventPriorityTrigger.length > 0) {
                    rspJson.put("event_priority_trigger", new JSONArray(appSettingResponse.eventPriorityTrigger));
                }
            } catch (JSONException ignore) {
            }
            rspJson.put("sdk_realtime_event", appSettingResponse.sdkRealtimeEvent);
            rspJson.put("recovery_from_db_size", appSettingResponse.recoveryFromDbSize);
            rspJson.put("enable_recovery_when_init", appSettingResponse.enableRecoveryWhenInit);
            rspJson.put("enable_force_recovery", appSettingResponse.enableForceRecovery);
            rspJson.put("check_ready_with_io", appSettingResponse.checkReadyWithIo);

            // parse reads this key back through NetworkConfig.parse.
            rspJson.put("global_config", NetworkConfig.toJsonString(appSettingResponse.globalConfig));
            rspJson.put("disclaimer_endcard_show", appSettingResponse.disclaimerEndcardShow);
            rspJson.put("appsetting_test_ids", appSettingResponse.appsettingTestIds);
            rspJson.put("load_thread_pool", appSettingResponse.loadThreadPool);
            rspJson.put("ad_load_strategy_for_banner", appSettingResponse.adLoadStrategyForBanner);
            rspJson.put("ad_load_strategy_for_native", appSettingResponse.adLoadStrategyForNative);
            rspJson.put("query_adresponse_from_db_once", appSettingResponse.queryAdresponseFromDbOnce);

            rspJson.put("view_click_type", appSettingResponse.viewClickType);
            rspJson.put("effective_click_interval_time", appSettingResponse.effectiveClickIntervalTime);

            rspJson.put("dnt_block", appSettingResponse.dntBlock);
            rspJson.put("coppa_block", appSettingResponse.coppaBlock);
            rspJson.put("end_card_click_timeout", appSettingResponse.endCardClickTimeout);
            rspJson.put("enable_obtain_ua_with_main_thread", appSettingResponse.enableObtainUaWithMainThread);
            // parse reads this key back through RetryConfig.parse.
            rspJson.put("request_retry_config", RetryConfig.toJson(appSettingResponse.requestRetryConfig));
            rspJson.put("enable_webview_ua_update", appSettingResponse.enableWebviewUaUpdate);
            rspJson.put("full_screen_video_mute", appSettingResponse.fullScreenVideoMute);
            rspJson.put("non_full_screen_video_mute", appSettingResponse.nonFullScreenVideoMute);
            // GDPR
            rspJson.put("gdpr_none_active", appSettingResponse.gdprNoneActive);
            rspJson.put("gdprt_tcf_t_consent_f_active", appSettingResponse.gdprtTcfTConsentFActive);
            rspJson.put("privacy_iab_agrees", appSettingResponse.privacyIabAgrees);
            rspJson.put("is_gdpr_area", appSettingResponse.isGdprArea);
            // Setting
            rspJson.put("setting", appSettingResponse.setting);
        } catch (Exception e) {
            // An exception stops the keys after the failing put, but the object built so far is
            // still returned below.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AppSettingResponse] toJsonString Failed: ", e));
        }
        // Setting-driven fields such as sdkServerHost appear in this output only inside the raw
        // setting string.
        return rspJson.toString();
    }
}
