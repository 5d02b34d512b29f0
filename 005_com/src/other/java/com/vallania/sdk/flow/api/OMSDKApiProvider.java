/*
 * Drives an Open Measurement (OMID) ad session for one ad through string-named commands that
 * execute routes to handler methods. "init" activates OMID and, for native video or image ads,
 * builds the session and its AdEvents. "start", "start_html" or "start_webview" then registers the
 * view and starts the session; the native and HTML paths also report load and impression. Playback
 * commands forward to MediaEvents, which only startMonitor creates, and only for video. The
 * handlers share adSession, adEvents, mediaEvents, the destroyed and omEnabled flags, and the
 * sentEvents set that keeps once-only events from repeating; destroy finishes the session and
 * resets this state so a later init can begin again.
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
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Most handlers catch their own exceptions and answer the callback with true or false; execute
 * answers null for unknown commands or escaped exceptions.
 */
public class OMSDKApiProvider implements ApiProvider {

    /**
     * createNativeMonitor sets this true for video ad types, while native-image, banner and HTML
     * paths set it false; startMonitor reads it to decide whether to build MediaEvents and which
     * loaded() form to send.
     */
    public boolean isVideoAd = false;
    /**
     * Built by createNativeMonitor, createWebviewMonitor or createHtmlMonitor; startMonitor does
     * nothing while it is null, and destroy finishes it and sets it back to null.
     */
    public AdSession adSession;
    /**
     * Assigned only by the native and HTML paths, and left null when AdEvents creation fails; load
     * and impression are then skipped.
     */
    public AdEvents adEvents;
    /**
     * Created only in startMonitor for video ads, so pause, resume, mute, buffering, click, skip
     * and progress are no-ops for other ads.
     */
    public MediaEvents mediaEvents;

    /**
     * Set by destroy and cleared by activateMonitor; while true the three start paths return at
     * once.
     */
    public boolean destroyed = false;

    /**
     * Comes from the AdResponse during native init and is used as the skip offset only when the ad
     * is skippable and the value is above zero.
     */
    public int countdown = 0;
    /**
     * True for every ad type except "reward", judged after a hybrid template has been remapped to
     * "webview_fullscreen".
     */
    public boolean skippable = false;
    /**
     * Keys used here are ad_init, ad_start, ad_video_skip, ad_video_start, the three
     * quartile/midpoint keys and ad_video_complete; only destroy clears the set, apart from
     * ad_init being removed when native session creation fails.
     */
    public final HashSet<String> sentEvents = new HashSet<>();

    /**
     * The last view handed to a start command; it is what gets registered as the measured ad view.
     */
    public View adView;

    /**
     * Starts true and is rewritten on each execute call that gets past the early check, so it
     * records the most recent settings or template decision.
     */
    public boolean omEnabled = true;


    @Override
    public final void execute(String method, Object param, ApiRequest apiRequest, ComponentContext componentContext, boolean isParallel, ApiResultCallback apiResultCallback) {
        try {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider execute: " + method);

            // Destroy always runs, so a session started before measurement was turned off is
            // still finished.
            if ("destroy".equals(method)) {
                destroy(componentContext, apiResultCallback);
                return;
            }

            // Once omEnabled is false, every other call returns here without re-reading settings. The
            // flag stays false for this instance, and destroy is the only place that sets it back
            // to true.
            if (!omEnabled) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider om shutdown form setting");
                return;
            }

            // While still enabled, the global setting is re-read on every call, so turning it off
            // in settings takes effect on the next command and then sticks until destroy.
            omEnabled = SettingsHolder.Holder.INSTANCE.getSettings().omEnabled;

            // Only an AdResponse parameter, as passed with "init", can carry a hybrid template
            // config; any nonzero omDisabled there, for example 1, turns measurement off for this
            // instance.
            if (param instanceof  AdResponse) {
                AdResponse response = (AdResponse) param;
                if (response.getHybridTemplate() != null && response.getHybridTemplate().config.omDisabled != 0)
                    omEnabled = false;
            }


            if (!omEnabled) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider om shutdown form setting");
                return;
            }

            // Command names map one to one onto handlers; each handler answers the callback
            // itself, so execute adds nothing after dispatch.
            switch (method) {
                case "init":
                    activateMonitor(param, apiResultCallback);
                    break;
                case "start":
                    startMonitor(param, componentContext, apiResultCallback);
                    break;
                case "destroy":
                    destroy(componentContext, apiResultCallback);
                    break;
                case "checkProgress":
                    checkProgress(param, apiResultCallback);
                    break;
                case "start_html":
                    createHtmlMonitor(param, componentContext, apiResultCallback);
                    break;
                case "start_webview":
                    createWebviewMonitor(param, componentContext, apiResultCallback);
                    break;
                case "onAdClick":
                    onAdClick(apiResultCallback);
                    break;
                case "onBufferingStart":
                    bufferingStart(apiResultCallback);
                    break;
                case "onBufferingEnd":
                    bufferingEnd(apiResultCallback);
                    break;
                case "setMuteState":
                    setMuteState(param, apiResultCallback);
                    break;
                case "skipped":
                    skipped(apiResultCallback);
                    break;
                case "addFriendlyObstruction":
                    addFriendlyObstruction(param, apiResultCallback);
                    break;
                case "removeFriendlyObstruction":
                    removeFriendlyObstruction(param, apiResultCallback);
                    break;
                case "pause":
                    pause(apiResultCallback);
                    break;
                case "resume":
                    resume(apiResultCallback);
                    break;
                default:
                    // Unknown commands are answered with null rather than false.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider Unknown method: " + method);
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(null);
                    }
                    break;
            }
        } catch (Exception e) {
            // Anything thrown while reading settings or inside a handler without its own catch
            // ends here and is answered with null.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider execute failed: " + method, e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(null);
            }
        }
    }


    public final void activateMonitor(Object param, ApiResultCallback apiResultCallback) {
        try {
            // Cleared first so the start paths work again after an earlier destroy on this same
            // instance.
            destroyed = false;

            // A parameter of any other type is treated the same as a missing one.
            AdResponse adResponse = param instanceof AdResponse ? (AdResponse) param : null;

            if (adResponse == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK campaignData is null");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            String adType = adResponse.getAdType();

            if (TextUtils.isEmpty(adType)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK campaignData adType null");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // hybrid template ads are tracked as fullscreen webviews
            if (HybridTemplateRules.isHybridTemplate(adResponse)) {
                adType = "webview_fullscreen";
            }

            // For example "reward" gives false, so startMonitor later sends non-skippable VAST
            // properties, while "interstitial-video" gives true.
            skippable = !"reward".equals(adType);

            // Video and native-image types build the session now; webview and banner types only
            // activate OMID here, and their session is built later by start_webview or start_html.
            switch (adType) {
                case "interstitial-video":
                case "reward":
                case "banner-video":
                case "native-video":
                    createNativeMonitor(param, true, apiResultCallback);
                    break;
                case "native-image":
                    createNativeMonitor(param, false, apiResultCallback);
                    break;
                case "webview_fullscreen":
                    try {
                        // The isActive check keeps repeated inits from activating OMID again;
                        // updateLastActivity runs only right after a fresh activation.
                        if (!Omid.isActive()) {
                            Context context = AppContextHolder.getInstance().getContext();
                            Omid.activate(context);
                            Omid.updateLastActivity();
                        }
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(true);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider create OMSdk we Monitor failed", e);
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(false);
                        }
                    }
                    break;
                case "interstitial-banner":
                case "banner":
                    try {
                        if (!Omid.isActive()) {
                            Context context = AppContextHolder.getInstance().getContext();
                            Omid.activate(context);
                            Omid.updateLastActivity();
                        }
                        // Ensures a later "start" on a banner never creates MediaEvents; the
                        // webview branch above leaves the flag as it was.
                        isVideoAd = false;
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(true);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider create OMSdk html Monitor failed", e);
                        if (apiResultCallback != null) {
                            apiResultCallback.onResult(false);
                        }
                    }
                    break;
                default:
                    // Unsupported types only log.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider not support ad_type");
            }
        } catch (Exception e) {
            // failures here are silently ignored
        }
    }


    public final void createNativeMonitor(Object param, boolean isVideo, ApiResultCallback apiResultCallback) {

        try {
            AdResponse adResponse = param instanceof AdResponse ? (AdResponse) param : null;

            if (adResponse == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK campaignData is null");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // Set before the verification check, so these values stay even when init later answers
            // false.
            isVideoAd = isVideo;
            countdown = adResponse.getCountdown();
            // Verification resources for the session; a missing or empty list ends init with false
            // and no session.
            List omVerification = adResponse.getOmv();
            if (omVerification == null || omVerification.isEmpty()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider omVerification res not found");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider omVerification size =" + omVerification.size());

            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider Context not found");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // Guards against a second init on the same instance; it answers false until destroy
            // clears the set or a failed session creation removes the key.
            if (sentEvents.contains("ad_init")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider om native has already init");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }
            // Marked before the session exists; the failure branch below removes it again.
            sentEvents.add("ad_init");

            if (!Omid.isActive()) {
                Omid.activate(context);
                Omid.updateLastActivity();
            }

            // A null session answers false and lets a later init try again.
            adSession = OmsdkUtils.createNativeAdSession(context, isVideo, omVerification);
            if (adSession == null) {
                sentEvents.remove("ad_init");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK native session not created");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }
            // If AdEvents creation fails the session is still kept and init still answers true,
            // but startMonitor will then skip the load and impression events.
            if (adSession != null) {
                AdEvents events;
                try {
                    events = AdEvents.createAdEvents(adSession);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OmsdkUtils createAdEvents failed", e);
                    events = null;
                }
                adEvents = events;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK native monitor created successfully");
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider create OMSdk native Monitor failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    public final void createWebviewMonitor(Object param, ComponentContext componentContext, ApiResultCallback apiResultCallback) {

        try {
            // After destroy this returns without answering the callback, until a new init clears
            // the flag.
            if (destroyed) {
                return;
            }

            // Only a WebView is accepted; it is stored as adView before the duplicate check, so
            // even a rejected repeat start replaces adView.
            if (param instanceof WebView) {
                adView = (View) param;
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK createOMSdkWebviewMonitor need webView");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // Activated here as well, so the session below can be created even if no earlier init
            // activated OMID.
            if (!Omid.isActive()) {
                Context context = AppContextHolder.getInstance().getContext();
                Omid.activate(context);
                Omid.updateLastActivity();
            }

            // ad_start is shared by all three start paths, so only the first of start, start_html
            // and start_webview succeeds between destroys.
            if (sentEvents.contains("ad_start")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider event had send,ad_start");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // Marked before the session is built, so a failure below still blocks a retry until
            // destroy.
            sentEvents.add("ad_start");

            // Defaults to 0 when the context holds no Integer under this key; the value is passed
            // straight to OmsdkUtils.createJavascriptAdSession.
            int onlyWebviewDisplayType = 0;
            Object onlyWebviewDisplayTypeObj = componentContext.get("only_webview_display_type");
            if (onlyWebviewDisplayTypeObj instanceof Integer) {
                onlyWebviewDisplayType = (Integer) onlyWebviewDisplayTypeObj;
            }
            View viewObj = null;
            // An optional view stored by other components; when present it is registered as the ad
            // view, and otherwise this method registers no view itself.
            Object rewardAdViewObj = componentContext.get("register_ad_view");
            if (rewardAdViewObj instanceof View) {
                viewObj = (View) rewardAdViewObj;
            }
            adSession = OmsdkUtils.createJavascriptAdSession((WebView) adView, onlyWebviewDisplayType);
            if (adSession != null && viewObj != null) {
                adSession.registerAdView(viewObj);
            }
            // Obstructions are registered before the session starts; addFriendlyObstructions also
            // removes their keys from the context.
            addFriendlyObstructions(componentContext);
            if (adSession != null) {
                adSession.start();
            }
            // Removed after use so a later session on this context cannot pick up the same view;
            // no AdEvents are created or sent on this path.
            componentContext.remove("register_ad_view");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "OMSDKApiProvider OMSDK only webview monitor created successfully");
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider create OMSdk only webview Monitor failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }


    public final void createHtmlMonitor(Object param, ComponentContext componentContext, ApiResultCallback apiResultCallback) {

        try {
            if (destroyed) {
                return;
            }
            if (param instanceof WebView) {
                adView = (View) param;
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK createOMSdkHtmlMonitor need webView");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            if (!Omid.isActive()) {
                Context context = AppContextHolder.getInstance().getContext();
                Omid.activate(context);
                Omid.updateLastActivity();
            }

            // Unlike the webview path, ad_start is added only after the session is built, further
            // down.
            if (sentEvents.contains("ad_start")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider event had send,ad_start");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            // The session is built here rather than through OmsdkUtils: an HTML display creative
            // whose impression counts on begin-to-render, with the native side owning impressions,
            // no media events owner, verification scripts not isolated, and no content URL.
            WebView webView = (WebView) adView;
            // The local variable shadows the field and is copied into it below, so a failed
            // creation also sets the field to null.
            AdSession adSession;
            try {
                Partner partner = Partner.createPartner("exampleads", "2.0.7.0");
                adSession = AdSession.createAdSession(
                        AdSessionConfiguration.createAdSessionConfiguration(
                                CreativeType.HTML_DISPLAY,
                                ImpressionType.BEGIN_TO_RENDER,
                                Owner.NATIVE,
                                Owner.NONE,
                                false),
                        AdSessionContext.createHtmlAdSessionContext(partner, webView, null, ""));
            } catch (Exception e) {
                adSession = null;
            }

            this.adSession = adSession;
            if (adSession != null) {
                // The WebView itself is registered as the measured view.
                adSession.registerAdView(adView);
                AdEvents events;
                try {
                    events = AdEvents.createAdEvents(this.adSession);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OmsdkUtils createAdEvents failed", e);
                    events = null;
                }
                this.adEvents = events;
            }

            // Obstructions are added before start, and isVideoAd is forced false so a later
            // "start" would not build MediaEvents.
            addFriendlyObstructions(componentContext);
            this.isVideoAd = false;

            sentEvents.add("ad_start");
            if (adSession != null) {
                adSession.start();
            }

            // Load and impression are sent right after the session starts, because the HTML path
            // has no separate start step to send them.
            if (adEvents != null) {
                adEvents.loaded();
                adEvents.impressionOccurred();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdk load");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdk impression");
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider OMSDK html monitor created successfully");
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider create OMSdk html Monitor failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }


    public final void startMonitor(Object param, ComponentContext componentContext, ApiResultCallback apiResultCallback) {

        try {
            // Both checks return without answering the callback; for the native path "start" only
            // works after a successful init, and after start_html it is refused by the ad_start
            // check.
            if (destroyed) {
                return;
            }

            if (adSession == null) {
                return;
            }

            // A non-View parameter keeps whatever adView was stored before.
            if (param instanceof View) {
                adView = (View) param;
            }

            if (sentEvents.contains("ad_start")) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider event had send,ad_start");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            sentEvents.add("ad_start");

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkStart");

            // MediaEvents are created before adSession.start() below, the order the OMID library
            // needs for media events.
            if (isVideoAd) {
                MediaEvents events;
                try {
                    events = MediaEvents.createMediaEvents(adSession);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OmsdkUtils createMediaEvents failed", e);
                    events = null;
                }
                mediaEvents = events;
            }

            // The view must be registered before the session starts for it to be measured.
            if (adView != null) {
                adSession.registerAdView(adView);
            }

            adSession.start();

            // If AdEvents creation failed during init, load and impression are skipped but the
            // session still runs.
            if (adEvents != null) {
                if (isVideoAd) {
                    VastProperties vastProperties;
                    try {
                        // For example a skippable interstitial with countdown 5 gets skippable
                        // properties with offset 5; a reward ad, or a countdown of 0, gets
                        // non-skippable properties, both marked autoplay and standalone.
                        if (skippable && countdown > 0) {
                            vastProperties = VastProperties.createVastPropertiesForSkippableMedia(countdown, true, Position.STANDALONE);
                        } else {
                            vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OmsdkUtils createVastProperties failed", e);
                        // A failed VastProperties build falls back to null, which is then handed
                        // to loaded().
                        vastProperties = null;
                    }
                    adEvents.loaded(vastProperties);
                } else {
                    adEvents.loaded();
                }
                adEvents.impressionOccurred();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdk load");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdk impression");
            }

            // Here obstructions are added after the session has started, whereas the HTML and
            // webview paths add them before start.
            addFriendlyObstructions(componentContext);

            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider start failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Only forwards when MediaEvents exist, that is for a video ad after "start"; otherwise it
     * still answers true.
     */
    public final void pause(ApiResultCallback apiResultCallback) {

        try {
            if (mediaEvents != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkPause");
                mediaEvents.pause();
            }
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider pause failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Like pause, this is a no-op that answers true when no MediaEvents exist.
     */
    public final void resume(ApiResultCallback apiResultCallback) {

        try {
            if (mediaEvents != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSDKResume");
                mediaEvents.resume();
            }

            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider resume failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * A Boolean maps to full mute or full volume: true sends 0.0 and false sends 1.0; any other
     * non-null value is ignored and still answers true.
     */
    public final void setMuteState(Object param, ApiResultCallback apiResultCallback) {

        try {
            if (param == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdk setMuteState failed need param");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            if (mediaEvents != null && param instanceof Boolean) {
                boolean isMuted = (Boolean) param;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkChangeVolume: " + isMuted);
                float volume = isMuted ? 0.0f : 1.0f;
                mediaEvents.volumeChange(volume);
            }

            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider setMuteState failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Needs both the session and MediaEvents; without them nothing is sent and the answer is still
     * true.
     */
    public final void bufferingStart(ApiResultCallback apiResultCallback) {

        try {
            if (adSession != null && mediaEvents != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkBuffStart");
                mediaEvents.bufferStart();
            }
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider bufferingStart failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Ends the buffering started by bufferingStart; without MediaEvents it answers true and sends
     * nothing.
     */
    public final void bufferingEnd(ApiResultCallback apiResultCallback) {

        try {
            if (mediaEvents != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkBuffEnd");
                mediaEvents.bufferFinish();
            }
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider bufferingEnd failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * A click is reported as a media user interaction, so for non-video ads nothing is sent.
     */
    public final void onAdClick(ApiResultCallback apiResultCallback) {

        try {
            if (mediaEvents != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkClick");
                mediaEvents.adUserInteraction(InteractionType.CLICK);
            }
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider onOMSdk adClick failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * The skip is reported at most once between destroys; a repeat answers false and sends
     * nothing.
     */
    public final void skipped(ApiResultCallback apiResultCallback) {

        try {
            if (mediaEvents != null) {
                if (sentEvents.contains("ad_video_skip")) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider event had send,ad_video_skip");
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(false);
                    }
                } else {
                    sentEvents.add("ad_video_skip");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkSkipped");
                    mediaEvents.skipped();
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(true);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider skipped failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Expects a Map with videoCurrentProgress as Integer, videoTotalDuration as Float and
     * videoVolume as Float; values of other types make the casts throw, which answers false.
     */
    public final void checkProgress(Object param, ApiResultCallback apiResultCallback) {

        try {
            if (param == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider progress failed param is null");
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            if (mediaEvents != null) {

                if (param instanceof Map) {

                    Integer progressCheck = (Integer) ((Map) param).get("videoCurrentProgress");
                    Float videoTotalTime = (Float) ((Map) param).get("videoTotalDuration");
                    Float videoCurrentVolume = (Float) ((Map) param).get("videoVolume");
                    // Without a progress value or a total duration, nothing is sent but the
                    // callback still answers true.
                    if (progressCheck != null && videoTotalTime != null) {
                        handleProgressEvent(progressCheck, videoTotalTime, videoCurrentVolume);

                    }
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(true);
                    }
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider progress failed param is error");
                    if (apiResultCallback != null) {
                        apiResultCallback.onResult(false);
                    }
                    return;
                }

            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider progress failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Only the exact milestones 0, 25, 50, 75 and 99 send anything, each at most once between
     * destroys; a value like 30 is ignored, so callers must report these exact numbers, and 99
     * stands for completion.
     */
    public final void handleProgressEvent(int type, float videoTotalTime, float videoCurrentVolume) {
        try {
            switch (type) {
                case 0:
                    if (!sentEvents.contains("ad_video_start")) {
                        // The key is added before the OMID call, so an event whose call throws is
                        // not attempted again.
                        sentEvents.add("ad_video_start");
                        mediaEvents.start(videoTotalTime, videoCurrentVolume);
                    }
                    break;
                case 25:
                    if (!sentEvents.contains("ad_video_first_quartile")) {
                        sentEvents.add("ad_video_first_quartile");
                        mediaEvents.firstQuartile();
                    }
                    break;
                case 50:
                    if (!sentEvents.contains("ad_video_mid_point")) {
                        sentEvents.add("ad_video_mid_point");
                        mediaEvents.midpoint();
                    }
                    break;
                case 75:
                    if (!sentEvents.contains("ad_video_third_quartile")) {
                        sentEvents.add("ad_video_third_quartile");
                        mediaEvents.thirdQuartile();
                    }
                    break;
                case 99:
                    if (!sentEvents.contains("ad_video_complete")) {
                        sentEvents.add("ad_video_complete");
                        mediaEvents.complete();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [OMSDKApiProvider] handleProgressEvent failed: " + e);
        }
    }

    /**
     * Obstructions are removed and the session finished before the references are cleared, because
     * finish needs the live session.
     */
    public final void destroy(ComponentContext componentContext, ApiResultCallback apiResultCallback) {

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider onOMSdkDestroy");
            if (adSession != null) {
                adSession.removeAllFriendlyObstructions();
                adSession.finish();
            }
            if (sentEvents != null) {
                sentEvents.clear();
            }
            // Reset to true so the next execute re-reads the setting and template config;
            // destroyed stays true and blocks the start paths until the next init.
            omEnabled = true;
            destroyed = true;
            adSession = null;
            adEvents = null;
            mediaEvents = null;
            // Only these three view keys are removed here; addFriendlyObstructions consumes
            // brandView and omFriendlyViews itself.
            if (componentContext != null) {
                componentContext.remove("ctaView");
                componentContext.remove("closeView");
                componentContext.remove("volumeView");
            }
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider destroy failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Expects a Map whose view entry must be a View; purpose defaults to OTHER when it is not a
     * FriendlyObstructionPurpose, and reason stays null when it is not a String.
     */
    public final void addFriendlyObstruction(Object param, ApiResultCallback apiResultCallback) {

        try {
            if (adSession == null || destroyed) {
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            if (!(param instanceof Map)) {
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            View view = null;
            FriendlyObstructionPurpose purpose = FriendlyObstructionPurpose.OTHER;
            String reason = null;

            Map obstructionData = (Map) param;
            Object viewObj = obstructionData.get("view");
            if (viewObj instanceof View) {
                view = (View) viewObj;
            } else {
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            Object purposeObj = obstructionData.get("purpose");
            if (purposeObj instanceof FriendlyObstructionPurpose) {
                purpose = (FriendlyObstructionPurpose) purposeObj;
            }

            Object reasonObj = obstructionData.get("reason");
            if (reasonObj instanceof String) {
                reason = (String) reasonObj;
            }

            OmsdkUtils.addFriendlyObstruction(adSession, view, purpose, reason);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider handleAddFriendlyObstruction reason=" + reason);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider handleAddFriendlyObstruction failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Takes the same Map shape as addFriendlyObstruction but reads only the view entry.
     */
    public final void removeFriendlyObstruction(Object param, ApiResultCallback apiResultCallback) {

        try {
            if (adSession == null || destroyed) {
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            if (!(param instanceof Map)) {
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            View view = null;

            Map obstructionData = (Map) param;
            Object viewObj = obstructionData.get("view");
            if (viewObj instanceof View) {
                view = (View) viewObj;
            } else {
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(false);
                }
                return;
            }

            adSession.removeFriendlyObstruction(view);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider handleRemoveFriendlyObstruction failed", e);
            if (apiResultCallback != null) {
                apiResultCallback.onResult(false);
            }
        }

    }

    /**
     * Collects views other components stored in the context and registers each with the session,
     * using purposes and reasons chosen here.
     */
    public final void addFriendlyObstructions(ComponentContext componentContext) {

        try {
            // A value of the wrong type under any of these keys makes a cast throw; the catch
            // below then logs it and no obstruction from this call is added.
            View ctaView = (View) componentContext.get("ctaView");
            View closeView = (View) componentContext.get("closeView");
            View volumeView = (View) componentContext.get("volumeView");
            View brand = (View) componentContext.get("brandView");
            List<View> friendViews = (List) componentContext.get("omFriendlyViews");

            // The keys are removed before registering, so each set of views is consumed by
            // whichever start path runs first.
            componentContext.remove("ctaView");
            componentContext.remove("closeView");
            componentContext.remove("volumeView");
            componentContext.remove("brandView");
            componentContext.remove("omFriendlyViews");

            if (closeView != null) {
                OmsdkUtils.addFriendlyObstruction(adSession, closeView, FriendlyObstructionPurpose.CLOSE_AD, "close button for the ad");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions closeView");
            }
            if (volumeView != null) {
                OmsdkUtils.addFriendlyObstruction(adSession, volumeView, FriendlyObstructionPurpose.OTHER, "volume view");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions volumeView");
            }
            if (ctaView != null) {
                OmsdkUtils.addFriendlyObstruction(adSession, ctaView, FriendlyObstructionPurpose.OTHER, null);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions ctaView");
            }
            if (brand != null) {
                OmsdkUtils.addFriendlyObstruction(adSession, brand, FriendlyObstructionPurpose.OTHER, "brand icon");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions brand");
            }

            // In the generic list, null entries are skipped; a String tag of "closeView" marks a
            // close button, any other String tag becomes the reason with purpose OTHER, and a view
            // without a String tag gets OTHER with no tag text.
            if (friendViews != null && !friendViews.isEmpty()) {

                for (View view : friendViews) {

                    if (view == null) {
                        continue;
                    }

                    Object tag = view.getTag();
                    if (tag instanceof String) {
                        String reason = (String) tag;
                        if ("closeView".equals(reason)) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions friendViews close button");
                            OmsdkUtils.addFriendlyObstruction(adSession, view, FriendlyObstructionPurpose.CLOSE_AD, "close button for the ad");
                        } else {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions friendViews other");
                            OmsdkUtils.addFriendlyObstruction(adSession, view, FriendlyObstructionPurpose.OTHER, reason);
                        }
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"OMSDKApiProvider addFriendlyObstructions friendViews other");
                        OmsdkUtils.addFriendlyObstruction(adSession, view, FriendlyObstructionPurpose.OTHER, "");
                    }

                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"OMSDKApiProvider addFriendlyObstructions failed", e);
        }

    }

}
