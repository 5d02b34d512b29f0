package com.vallania.sdk.base.network.bean;

/**
 * The "config" block of a hybrid (HTML) template: heartbeat, nav button, load timeout, video event
 * backfill and native fallbacks. HybridTemplate reads and writes it under the JSON keys named
 * beside each field.
 */
public final class HybridConfig {
    /** heartbeat_interval, seconds between bridge heartbeats. */
    public int heartbeatInterval = 1;
    /** heartbeat_miss_threshold, heartbeats missed before the page counts as dead. */
    public int heartbeatMissThreshold = 3;
    /** v_pro_interval, seconds between video progress events sent to the page. */
    public int videoProgressIntervalSec = 1;
    /** nav_btn_enable, end card nav button: 0 off, 1 or 2 on. */
    public int navBtnEnable = 0;
    /** nav_btn_delay, seconds before the nav button shows. */
    public int navBtnDelaySec = 3;
    /** nav_btn_txt, nav button text. */
    public String navBtnTxt = "";
    /** webview_load_timeout, seconds the page has to load. */
    public int webViewLoadTimeoutSec = 3;
    /** video_event_backfill, 1 sends missed quartile events to the page later. */
    public int videoEventBackfill = 0;
    /** video_event_backfill_delay, ms before the backfill. */
    public int videoEventBackfillDelayMs = HybridTemplate.DEFAULT_VIDEO_EVENT_BACKFILL_DELAY_MS;
    /** seek_om_close. */
    public int seekOmClose = 0;
    /** enable_native_video, 0 lets the page drive the video (hybrid mode). */
    public int enableNativeVideo = 0;
    /** enable_native_rewardtime, 0 lets the page show the reward time. */
    public int enableNativeRewardTime = 0;
    /** video_autoplay. */
    public int videoAutoPlay = 1;
    /** webview_display_type. */
    public int webViewDisplayType = 0;
}
