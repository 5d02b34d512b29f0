/*
 * Connects an ad's lifecycle to Open Measurement (OMID) sessions. Callers send named actions
 * through execute, which routes each one to a handler. Two paths create the session. For video
 * ads, init passes the ad response to createNativeMonitor, which builds a native session from the
 * response's verification resources; start then registers the view, sends load and impression, and
 * adds friendly obstructions. For HTML ads, start_html builds a WebView session and sends load and
 * impression in one step. The handlers share the session, its event objects and the sentEvents
 * set, which stops any event from being sent twice until destroy clears everything.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.zmaticoo.Omid;
import com.iab.omid.library.zmaticoo.adsession.AdEvents;
import com.iab.omid.library.zmaticoo.adsession.AdSession;
import com.iab.omid.library.zmaticoo.adsession.AdSessionConfiguration;
import com.iab.omid.library.zmaticoo.adsession.AdSessionContext;
import com.iab.omid.library.zmaticoo.adsession.CreativeType;
import com.iab.omid.library.zmaticoo.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.zmaticoo.adsession.ImpressionType;
import com.iab.omid.library.zmaticoo.adsession.Owner;
import com.iab.omid.library.zmaticoo.adsession.Partner;
import com.iab.omid.library.zmaticoo.adsession.media.InteractionType;
import com.iab.omid.library.zmaticoo.adsession.media.MediaEvents;
import com.iab.omid.library.zmaticoo.adsession.media.Position;
import com.iab.omid.library.zmaticoo.adsession.media.VastProperties;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Bridges ad lifecycle calls to the OMID SDK: creates HTML or native ad sessions
 * and reports ad and media events on them.
 */
public class OMSDKApiProvider implements ApiProvider {


    /**
     * Names of the events already sent for the current session ("ad_init", "ad_start",
     * "ad_video_skip" and the quartile keys). Each one-shot handler checks this set before it
     * sends. The set is emptied only by destroy, apart from createNativeMonitor removing "ad_init"
     * again when it cannot build a session.
     */
    public final HashSet<String> sentEvents = new HashSet<>();

    /**
     * Set by createNativeMonitor or createHtmlMonitor and cleared by destroy. start and buffering
     * start do nothing while it is null.
     */
    public AdSession adSession;
    /**
     * Stays null when AdEvents creation throws. load and impression are then skipped, but the
     * session is still reported as created.
     */
    public AdEvents adEvents;
    /**
     * Created only in start, so pause, resume, mute, buffering, click, skip and progress send
     * nothing before start or after destroy.
     */
    public MediaEvents mediaEvents;
    /**
     * True after the native (video) path, false after the banner and HTML paths. start uses it to
     * choose between loaded with VAST properties and a plain loaded.
     */
    public boolean omVerified = false;
    /**
     * Set by destroy and cleared by init. While it is set, createHtmlMonitor and start return at
     * once.
     */
    public boolean destroyed = false;
    /**
     * The view that start registers with the session. It can come from the WebView given to
     * createHtmlMonitor or from the View passed to start.
     */
    public View adView;
    /**
     * Taken from the ad response in createNativeMonitor. A value above zero makes start describe
     * the media as skippable with that skip offset; zero or less makes it non-skippable.
     */
    public int countdown = 0;

    /**
     * Every handler reports through the callback, with true or false in most cases. An unknown
     * action name, or an exception that escapes a handler, reports null instead. This lets a
     * caller tell a missing action apart from a failed one.
     */
    @Override
    public final void execute(String name, Object param, ComponentIntermediateState state, ComponentContext ctx, boolean exclusiveThread, ApiResultCallback callback) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider execute: " + name);
            // Switching on a null name throws NullPointerException. The catch below handles it and
            // reports null.
            switch (name) {
                // Expects an AdResponse. It either prepares a banner session or hands the response
                // on to createNativeMonitor.
                case "init":
                    init(param, callback);
                    break;
                // Expects the ad's WebView. This path creates the session and sends load and
                // impression, so a later start call reports false.
                case "start_html":
                    createHtmlMonitor(param, callback);
                    break;
                // The optional View param becomes the registered ad view. start only works once a
                // session exists from the native or HTML path.
                case "start":
                    start(param, ctx, callback);
                    break;
                case "pause":
                    pause(callback);
                    break;
                case "resume":
                    resume(callback);
                    break;
                case "setMuteState":
                    setMuteState(param, callback);
                    break;
                case "onBufferingStart":
                    onBufferingStart(callback);
                    break;
                case "onBufferingEnd":
                    onBufferingEnd(callback);
                    break;
                case "onAdClick":
                    onAdClick(callback);
                    break;
                case "skipped":
                    skipped(callback);
                    break;
                case "checkProgress":
                    //视频的时候process
                    checkProgress(param, callback);
                    break;
                case "destroy":
                    destroy(ctx, callback);
                    break;
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider Unknown method: " + name);
                    if (null != callback) {
                        callback.onResult(null);
                    }
            }
        } catch (Exception e) {
            // Logs the action name with the exception so the failing action can be identified.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.concat("OMSDKApiProvider execute failed: ", name), e);
            if (null != callback) {
                callback.onResult(null);
            }
        }
    }


    /**
     * Prepares monitoring for the ad; video ads get a native monitor.
     */
    public final void init(Object param, ApiResultCallback callback) {
        try {
            // Clears the flag set by destroy, so start and createHtmlMonitor run again when the
            // provider is reused. sentEvents was emptied by that same destroy.
            destroyed = false;
            AdResponse om_ad = null;
            // Any param that is not an AdResponse, null included, is treated as a missing response
            // and reports false.
            if (param instanceof AdResponse) {
                om_ad = (AdResponse) param;
            }
            if (null == om_ad) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK campaignData is null");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            } else {
                String ad_type = om_ad.getAdType();
                if (TextUtils.isEmpty(ad_type)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK campaignData adType null");
                    if (null != callback) {
                        callback.onResult(false);
                    }
                    return;
                }

                // The ad type picks the path. Banner types break out of the switch and go on to
                // OMID activation below. Video types hand off entirely to createNativeMonitor,
                // which sends its own callback result. Any other type only logs and returns.
                switch (ad_type) {
                    case "interstitial-banner"://插屏广告
                    case "banner"://横幅广告
                        break;
                    case "interstitial-video"://插屏视频广告
                    case "reward"://激励视频广告
                    case "banner-video":
                        createNativeMonitor(param, callback);//创建 OMSDKNativeMonitor
                        return;
                    default:
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider not support ad_type");
                        return;
                }
            }
        } catch (Exception e) {
            // failures while reading the response end the call without a result
            return;
        }

        try {
            // OMID is activated at most once per process, using the application context. The
            // last-activity time is updated right after activation.
            if (!Omid.isActive()) {
                Omid.activate(AppContextHolder.getInstance().getContext());
                Omid.updateLastActivity();
            }
            // Banner ads send a plain loaded event in start, so the VAST flag is cleared here.
            omVerified = false;
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider create OMSdk html Monitor failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Creates the native ad session for video ads from the response's verification resources.
     */
    public final void createNativeMonitor(Object param, ApiResultCallback callback) {
        try {
            AdResponse omAd = null;
            if (param instanceof AdResponse) {
                omAd = (AdResponse) param;
            }
            if (null == omAd) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK campaignData is null");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }

            // This flag is set before the checks below, so it stays true even when a later check
            // fails and reports false.
            omVerified = true;
            // Kept for start. For example, a countdown of 5 later produces skippable VAST
            // properties with a skip offset of 5.
            countdown = omAd.getCountdown();
            // The verification resources are passed as they are to
            // OmsdkUtils.createNativeAdSession. A null or empty list means nothing can be
            // measured, so the call reports false.
            List vendors = omAd.getOmv();
            if (null == vendors || vendors.isEmpty()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider omVerification res not found");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider omVerification size =" + vendors.size());
            Context ctx = AppContextHolder.getInstance().getContext();
            if (null == ctx) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider Context not found");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }

            // "ad_init" keeps one native session per lifecycle. A second init before destroy
            // reports false and leaves the existing session alone.
            if (sentEvents.contains("ad_init")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider om native has already init");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }

            // The key is added before the session is built. If the build yields null, the key is
            // removed further down.
            sentEvents.add("ad_init");

            if (!Omid.isActive()) {
                Omid.activate(ctx);
                Omid.updateLastActivity();
            }

            // The session is built by the utility from the application context and the
            // verification list.
            AdSession session = OmsdkUtils.createNativeAdSession(ctx, vendors);
            // The helper's result is stored even when null; a null result reports false and lets
            // a later init try again.
            adSession = session;
            if (session == null) {
                sentEvents.remove("ad_init");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK native session not created");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }
            if (session != null) {
                // When AdEvents creation fails, only the failure is logged; adEvents stays null
                // and the call still reports true. start then skips load and impression.
                AdEvents events = null;
                try {
                    events = AdEvents.createAdEvents(session);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createAdEvents failed", e);
                }
                adEvents = events;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK native monitor created successfully");
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider create OMSdk native Monitor failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Creates the HTML ad session for the given WebView and reports load and impression.
     */
    public final void createHtmlMonitor(Object webView, ApiResultCallback callback) {
        try {
            // After destroy, no session is built until init clears the flag.
            if (destroyed) {
                return;
            }
            if (!(webView instanceof WebView)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK createOMSdkHtmlMonitor need webView");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }
            // "ad_start" is already present when this method or start ran earlier in the same
            // lifecycle. A second HTML session is therefore never created.
            if (sentEvents.contains("ad_start")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_start");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }
            // The WebView is kept as the ad view for the session.
            adView = (View) webView;
            if (!Omid.isActive()) {
                Omid.activate(AppContextHolder.getInstance().getContext());
                Omid.updateLastActivity();
            }
            WebView adView1 = (WebView) adView;
            // Partner name and version sent to OMID with every HTML session.
            Partner partner = Partner.createPartner("vallania", "1.0");
            // HTML display creative, with the impression counted when rendering begins.
            // Impressions are owned by the native side and media events have no owner. The WebView
            // is the ad view, with no content URL and an empty custom reference string.
            AdSession session = AdSession.createAdSession(
                    AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY,
                            ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false),
                    AdSessionContext.createHtmlAdSessionContext(partner, adView1, null, ""));
            adSession = session;
            if (session != null) {
                AdEvents events = null;
                try {
                    events = AdEvents.createAdEvents(session);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createAdEvents failed", e);
                }
                adEvents = events;
            }
            // HTML ads are not VAST media, so the flag is cleared even if an earlier native init
            // set it.
            omVerified = false;
            // This method marks "ad_start", so a later start call does not report load and
            // impression again on the session created here.
            if (!sentEvents.contains("ad_start")) {
                sentEvents.add("ad_start");
                // The session is started before load and impression are sent, so those events are
                // recorded on a running session.
                if (adSession != null) {
                    adSession.start();
                }

                if (adEvents != null) {
                    adEvents.loaded();
                    adEvents.impressionOccurred();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk load");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk impression");
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK html monitor created successfully");
                if (null != callback) {
                    callback.onResult(true);
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_start");
                if (null != callback) {
                    callback.onResult(false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider create OMSdk html Monitor failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Starts the session once: registers the ad view, reports load and impression
     * and adds the friendly obstructions.
     */
    public final void start(Object obj, ComponentContext ctx, ApiResultCallback callback) {
        try {
            // No result is sent once the provider is destroyed.
            if (destroyed) {
                return;
            }
            // Without a session from createNativeMonitor or createHtmlMonitor there is nothing to
            // start, and the call returns with no result.
            if (null == adSession) {
                return;
            }

            // A View passed here replaces the stored one. Any other param keeps the view set
            // earlier.
            if (obj instanceof View) {
                adView = (View) obj;
            }
            // "ad_start" makes start one-shot per lifecycle. It is also set by createHtmlMonitor,
            // so HTML sessions never pass this check.
            if (sentEvents.contains("ad_start")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_start");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }
            sentEvents.add("ad_start");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkStart");

            // If MediaEvents creation throws, mediaEvents stays null, and the media handlers do
            // nothing for the rest of the session.
            MediaEvents events = null;
            try {
                events = MediaEvents.createMediaEvents(adSession);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createMediaEvents failed", e);
            }
            mediaEvents = events;
            // The ad view is registered before session start, so measurement covers it from the
            // start.
            if (adView != null) {
                adSession.registerAdView(adView);
            }
            adSession.start();
            if (null != adEvents) {
                // Banner sessions send a plain loaded. Video sessions send loaded with VAST
                // properties that say whether the media can be skipped.
                if (!omVerified) {
                    adEvents.loaded();
                } else {
                    VastProperties properties = null;
                    int count = countdown;
                    // With countdown 5, the media is skippable with an offset of 5. With countdown
                    // 0 or less, it is non-skippable. Both cases set autoplay to true and position
                    // to standalone.
                    if (count > 0) {
                        try {
                            properties = VastProperties.createVastPropertiesForSkippableMedia(count, true, Position.STANDALONE);
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createVastProperties failed", e);
                        }
                    } else {
                        try {
                            properties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OmsdkUtils createVastProperties failed", e);
                        }
                    }
                    adEvents.loaded(properties);
                }
                // The impression is sent only after the load event, and only when adEvents exists.
                adEvents.impressionOccurred();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk load");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk impression");
            }
            // Obstruction views are added after the session has started. This step pulls the CTA,
            // close and volume views that other components stored in the context.
            addFriendlyObstructions(ctx);
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider start failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Before start creates mediaEvents, this sends nothing but still reports true.
     */
    public final void pause(ApiResultCallback callback) {
        try {
            if (null != mediaEvents) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkPause");
                mediaEvents.pause();
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider pause failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Like pause, this reports true without sending when start has not created mediaEvents.
     */
    public final void resume(ApiResultCallback callback) {
        try {
            if (null != mediaEvents) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSDKResume");
                mediaEvents.resume();
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider resume failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Reports a volume change: muted maps to 0, unmuted to 1.
     */
    public final void setMuteState(Object param, ApiResultCallback callback) {
        try {
            // A null param reports false even when no media events exist yet.
            if (null == param) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk setMuteState failed need param");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }

            if (mediaEvents != null) {
                // A non-Boolean param sends nothing but still reports true.
                if (param instanceof Boolean) {
                    boolean muted = (Boolean) param;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkChangeVolume: " + muted);
                    // Example: muted true sends volume 0.0, and muted false sends 1.0.
                    float volume = muted ? 0.0F : 1.0F;
                    mediaEvents.volumeChange(volume);
                }
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider setMuteState failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }

    }

    /**
     * Unlike the other media handlers, this one checks both the session and mediaEvents. Either
     * one being null makes the call send nothing and report true.
     */
    public final void onBufferingStart(ApiResultCallback callback) {
        try {
            if (null != adSession && mediaEvents != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkBuffStart");
                mediaEvents.bufferStart();
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider bufferingStart failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    public final void onBufferingEnd(ApiResultCallback callback) {
        try {
            if (null != mediaEvents) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkBuffEnd");
                mediaEvents.bufferFinish();
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider bufferingEnd failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * A click is reported as a media user interaction of type CLICK. Nothing is sent before start.
     */
    public final void onAdClick(ApiResultCallback callback) {
        try {
            if (null != mediaEvents) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkClick");
                mediaEvents.adUserInteraction(InteractionType.CLICK);
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider onOMSdk adClick failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }

    }

    /**
     * Reports the skip once per session.
     */
    public final void skipped(ApiResultCallback callback) {
        // When start has not created media events, this call does nothing. Otherwise the first
        // skip is sent and later skips report false.
        try {
            if (null != mediaEvents) {
                if (sentEvents.contains("ad_video_skip")) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_video_skip");
                    if (null != callback) {
                        callback.onResult(false);
                    }
                } else {
                    sentEvents.add("ad_video_skip");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkSkipped");
                    mediaEvents.skipped();
                    if (null != callback) {
                        callback.onResult(true);
                    }
                }

            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider skipped failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Reads the video progress map and forwards it as a progress event.
     */
    @SuppressWarnings("unchecked")
    public final void checkProgress(Object param, ApiResultCallback callback) {

        // A null param reports false before mediaEvents is checked.
        try {
            if (null == param) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider progress failed param is null");
                if (null != callback) {
                    callback.onResult(false);
                }
                return;
            }

            // Progress that arrives before start, or after destroy, is dropped.
            if (null == mediaEvents) {
                return;
            } else {
                if (param instanceof Map) {
                    // The values must be exactly Integer, Float and Float. Any other numeric type
                    // throws ClassCastException and reports false. A missing volume fails the
                    // unboxing in the handleProgressEvent call and also reports false.
                    Map<String, ? super Object> stringObjectHashMap = (Map<String, Object>) param;
                    Integer currentProgress = (Integer) stringObjectHashMap.get("videoCurrentProgress");
                    Float totalDuration = (Float) stringObjectHashMap.get("videoTotalDuration");
                    Float volume = (Float) stringObjectHashMap.get("videoVolume");
                    // A missing progress or duration sends no event but still reports true.
                    if (null != currentProgress && null != totalDuration) {
                        handleProgressEvent(currentProgress, totalDuration, volume);
                    }
                    if (null != callback) {
                        callback.onResult(true);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider progress failed param is error");
                    if (null != callback) {
                        callback.onResult(false);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider progress failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }


    /**
     * Sends each quartile event at most once; 99 counts as complete.
     */
    public final void handleProgressEvent(int percentage, float totalDuration, float volume) {
        try {
            // Only exact percentages match. For example, 24 or 26 sends nothing, so the caller
            // must send exactly 0, 25, 50, 75 and 99. A sequence 0, 25, 50, 50, 75, 99 sends
            // start, three quartiles and complete; the repeated 50 only logs.
            switch (percentage) {
                case 0:
                    if (sentEvents.contains("ad_video_start")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_video_start");
                    } else {
                        sentEvents.add("ad_video_start");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk video start totalDuration=" + totalDuration + " volume=" + volume);
                        // Video start carries the total duration and the volume read from the
                        // progress map.
                        mediaEvents.start(totalDuration, volume);
                    }
                    break;
                case 25:
                    if (sentEvents.contains("ad_video_first_quartile")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_video_first_quartile");
                    } else {
                        sentEvents.add("ad_video_first_quartile");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk video progress firstQuartile");
                        mediaEvents.firstQuartile();
                    }
                    break;
                case 50:
                    if (sentEvents.contains("ad_video_mid_point")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_video_mid_point");
                    } else {
                        sentEvents.add("ad_video_mid_point");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk video progress midpoint");
                        mediaEvents.midpoint();
                    }
                    break;
                case 75:
                    if (sentEvents.contains("ad_video_third_quartile")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_video_third_quartile");
                    } else {
                        sentEvents.add("ad_video_third_quartile");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk video progress thirdQuartile");
                        mediaEvents.thirdQuartile();
                    }
                    break;
                case 99:
                    if (sentEvents.contains("ad_video_complete")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider event had send,ad_video_complete");
                    } else {
                        sentEvents.add("ad_video_complete");
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdk video progress complete");
                        mediaEvents.complete();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors are logged without a throwable, and nothing is passed back because this
            // method has no callback.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [OMSDKApiProvider] handleProgressEvent failed: ", e));
        }
    }

    /**
     * Finishes the session, clears the sent events and drops the stored obstruction views.
     */
    public final void destroy(ComponentContext ctx, ApiResultCallback callback) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider onOMSdkDestroy");
            if (null != adSession) {
                // Obstructions are removed before the session is finished. The references are then
                // cleared below, so later events can no longer reach this session.
                adSession.removeAllFriendlyObstructions();
                adSession.finish();
            }
            if (null != sentEvents) {
                // Emptying the set lets the next lifecycle send init, start, skip and quartile
                // events again.
                sentEvents.clear();
            }
            destroyed = true;
            adSession = null;
            adEvents = null;
            mediaEvents = null;
            // The stored views are removed so that a later start does not register views left over
            // from this ad.
            if (ctx != null) {
                ctx.remove("ctaView");
                ctx.remove("closeView");
                ctx.remove("volumeView");
            }
            if (null != callback) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider destroy failed", e);
            if (null != callback) {
                callback.onResult(false);
            }
        }
    }

    /**
     * 设置朋友障碍物
     *
     * @param ctx 上下文
     */
    public final void addFriendlyObstructions(ComponentContext ctx) {
        try {
            // Each view is read and then removed from the context, so every hand-off is registered
            // only once. A non-View value throws ClassCastException, and a null context throws
            // NullPointerException. The catch below handles both, and no obstruction is added.
            View friendlyCtaView = (View) ctx.get("ctaView");
            View closeView = (View) ctx.get("closeView");
            View volumeView = (View) ctx.get("volumeView");
            ctx.remove("ctaView");
            ctx.remove("closeView");
            ctx.remove("volumeView");
            if (null != closeView) {
                // Only the close button gets a specific purpose and a reason string. The volume
                // and CTA views are registered as OTHER with no reason.
                OmsdkUtils.addFriendlyObstruction(adSession, closeView, FriendlyObstructionPurpose.CLOSE_AD, "close button for the ad");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider addFriendlyObstructions closeView");
            }
            if (null != volumeView) {
                OmsdkUtils.addFriendlyObstruction(adSession, volumeView, FriendlyObstructionPurpose.OTHER, null);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider addFriendlyObstructions volumeView");
            }
            if (null != friendlyCtaView) {
                OmsdkUtils.addFriendlyObstruction(adSession, friendlyCtaView, FriendlyObstructionPurpose.OTHER, null);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider addFriendlyObstructions ctaView");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "OMSDKApiProvider addFriendlyObstructions failed", e);
        }
    }
}
