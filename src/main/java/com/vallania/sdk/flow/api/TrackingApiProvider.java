/*
 * Serves the Tracking API. execute reads the shown ad from the component context under show_ad,
 * picks that ad's tracker URLs for the requested method (load, impression, click, video event, end
 * card, AdChoices or reward) and sends them through sendTrackRequest; handleTrackUrl instead sends
 * a caller-supplied parameter map as is. The helpers put the URLs under trackUrl and add unitId,
 * adType and a retry cap via putAdTrackParams, and sendTrackRequest adds expireTime before handing
 * the map to TrackHandler. Results go back through a TrackResultCallback wrapping the caller's
 * callback, and missing URLs reach it as IllegalArgumentException results rather than thrown
 * exceptions. Several methods send more than one tracker group with the same callback.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.TextFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.TrackHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.HashMap;
import java.util.Map;

public class TrackingApiProvider implements ApiProvider {

    private static final String TAG = "TrackingApiProvider";

    /**
     * Wraps methodName into a Tracking call expression and runs it through ApiRegistry with no
     * result callback. A null context or empty name returns without doing anything.
     */
    public static void callTrackingMethod(ComponentContext context, String methodName) {
        if (context == null || TextUtils.isEmpty(methodName)) {
            return;
        }
        ApiCallConfig apiCallConfig = new ApiCallConfig(TextFormatter.wrap("@{Tracking.", methodName, "()}"), true);
        ApiRegistry.INSTANCE.execute(apiCallConfig, context, null);
    }

    // callTrackingMethod under the name (and argument orders) the other versions call.
    public static void trackEvent(ComponentContext context, String methodName) { callTrackingMethod(context, methodName); }

    public static void trackEvent(String methodName, ComponentContext context) { callTrackingMethod(context, methodName); }

    public static void track(ComponentContext context, String methodName) { callTrackingMethod(context, methodName); }

    public static void track(String methodName, ComponentContext context) { callTrackingMethod(context, methodName); }

    public static void invoke(ComponentContext context, String methodName) { callTrackingMethod(context, methodName); }

    public static void invokeTracking(ComponentContext context, String methodName) { callTrackingMethod(context, methodName); }

    public static void callApi(ComponentContext context, String methodName) { callTrackingMethod(context, methodName); }

    /**
     * Dispatches on targetApi. handleTrackUrl skips the ad lookup; every other name needs an
     * AdResponse stored under show_ad in the context. Any exception thrown inside a branch ends in
     * a failed TrackResult carrying the exception text, delivered through the same wrapper.
     */
    @Override
    public final void execute(
            String targetApi, Object param, ComponentIntermediateState request, ComponentContext context, boolean forceSync,
            ApiResultCallback callback
    ) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: " + targetApi);
        // The wrapper is created before any check, so early failures also go through its logging
        // and forwarding.
        TrackResultCallback trackCallback = new TrackResultCallback(this, targetApi, context, callback);
        try {
            if (!TextUtils.equals(targetApi, "handleTrackUrl")) {
                AdResponse adResponse = (AdResponse) context.get("show_ad");
                if (adResponse == null) {
                    // With no ad to track, nothing is sent and the callback receives an exception
                    // with an empty message.
                    trackCallback.onResult(new IllegalArgumentException(""));
                    return;
                }
                // May be null. The video-only branches below then send nothing and never call the
                // callback.
                VideoResponse videoResponse = adResponse.getVideoResponse();
                switch (targetApi) {
                    case "trackAdLoad":
                        trackAdLoad(adResponse, trackCallback);
                        break;
                    case "handleTrack":
                        // A param that is not a Map sends nothing, and the callback is not called.
                        if (param instanceof Map) {
                            sendTrackRequest((Map<String, Object>) param, trackCallback);
                        }
                        break;
                    case "trackAdImpression":
                        // An impression fans out to the ad impression URLs and then to the video
                        // and native impression trackers when those responses exist. Each group is
                        // sent separately with the same callback, so up to three results can
                        // arrive for one call.
                        trackAdImpression(adResponse, trackCallback);
                        if (videoResponse != null) {
                            trackAdVideoImpression(adResponse, videoResponse, trackCallback);
                        }
                        if (adResponse.getNativeResponse() != null) {
                            trackAdNativeImpression(adResponse, adResponse.getNativeResponse(), trackCallback);
                        }

                        break;
                    case "trackAdClick":
                        // The ad click URLs are sent, or an exception is reported when there are
                        // none. In either case, the video and native click trackers are still
                        // tried afterwards.
                        if (adResponse.getClickUrls() != null && adResponse.getClickUrls().length != 0) {
                            HashMap<String, Object> trackParams = new HashMap<>();
                            trackParams.put("trackUrl", adResponse.getClickUrls());
                            putAdTrackParams(trackParams, adResponse);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdClick started");
                            sendTrackRequest(trackParams, trackCallback);
                        } else {
                            trackCallback.onResult(new IllegalArgumentException("trackAdClick, but ad click url is empty"));
                        }
                        if (videoResponse != null) {
                            trackAdVideoClick(adResponse, videoResponse, trackCallback);
                        }
                        if (adResponse.getNativeResponse() != null) {
                            trackAdNativeClick(adResponse, adResponse.getNativeResponse(), trackCallback);
                        }
                        break;
                    case "trackVideoEvent":
                        if (videoResponse != null) {
                            Map<String, Object> params = null;
                            // A Map param takes precedence over the intermediate state's params.
                            // With neither, params stays null and trackAdVideoEvent reports an
                            // exception.
                            if (param != null && param instanceof Map) {
                                params = (Map<String, Object>) param;
                            } else if (request != null) {
                                params = request.params;
                            }
                            trackAdVideoEvent(adResponse, videoResponse, params, trackCallback);
                        }
                        break;
                    case "trackVideoError":
                        if (videoResponse != null) {
                            trackAdVideoError(adResponse, videoResponse, trackCallback);
                        }
                        break;
                    case "trackAdChoicesImpression":
                        if (videoResponse != null) {
                            trackAdChoicesImpression(adResponse, videoResponse, trackCallback);
                        }
                        break;
                    case "trackAdChoicesClick":
                        if (videoResponse != null) {
                            trackAdChoicesClick(adResponse, videoResponse, trackCallback);
                        }
                        break;
                    case "trackAdReward":
                        trackAdReward(context, adResponse, trackCallback);
                        break;
                    case "trackEndCardClick":
                        // Repeats the trackAdClick handling, including its log text, for the ad
                        // click URLs. It then sends the end card click trackers chosen by
                        // trackAdEndCardClick.
                        if (adResponse.getClickUrls() != null && adResponse.getClickUrls().length != 0) {
                            HashMap<String, Object> trackParams = new HashMap<>();
                            trackParams.put("trackUrl", adResponse.getClickUrls());
                            putAdTrackParams(trackParams, adResponse);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdClick started");
                            sendTrackRequest(trackParams, trackCallback);
                        } else {
                            trackCallback.onResult(new IllegalArgumentException("trackAdClick, but ad click url is empty"));
                        }
                        if (videoResponse != null) {
                            trackAdEndCardClick(context, adResponse, videoResponse, trackCallback);
                        }
                        break;
                    case "trackEndCardImpression":
                        if (videoResponse != null) {
                            trackAdEndCardImpression(adResponse, videoResponse, trackCallback);
                        }
                        break;

                    default:
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " Unknown method: " + targetApi);
                        // An unknown name gets a failed TrackResult rather than an exception
                        // object.
                        trackCallback.onResult(new TrackResult(false, "", "not support method", false, 0, "native"));
                        break;
                }
                // Returns here so the ad-based methods never fall through to the handleTrackUrl
                // path below.
                return;
            }
            // Reached only for handleTrackUrl. The caller's map is sent without the ad parameters
            // that putAdTrackParams adds, and a non-Map param sends nothing and calls no callback.
            if (param instanceof Map) {
                sendTrackRequest((Map<String, Object>) param, trackCallback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, TAG + " execute failed: " + targetApi, e);
            // The full exception text becomes the error message of the failed TrackResult.
            String errorMessage = "not except error, e = " + e.toString();
            trackCallback.onResult(new TrackResult(false, "", errorMessage, false, 0, "native"));
        }
    }

    /**
     * Writes expireTime from the global tracker strategy into the caller's map, which is changed
     * in place, then hands the map to TrackHandler. The callback is wrapped in ForwardingCallback,
     * so a null one is passed along without failing. If the settings chain is null, or the map
     * rejects put, the exception is only logged and the callback is never told.
     */
    public static void sendTrackRequest(Map<String, Object> params, ApiResultCallback callback) {
        try {
            params.put("expireTime", SettingsHolder.INSTANCE.response.globalConfig.trackerStrategy.expireTime);
            TrackHandler.handleTrack(params, new ForwardingCallback(callback));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [" + TAG + "] finalTrack Failed: " + e);
        }
    }

    /**
     * 上报LoadUrl
     */
    public static void trackAdLoad(AdResponse adResponse, ApiResultCallback callback) {

        // A null or empty load URL is reported to the callback without sending anything.
        if (TextUtils.isEmpty(adResponse.getLoadUrl())) {
            final Throwable t = new IllegalArgumentException("trackAdLoad, but load url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        // Here trackUrl holds a single String, while the impression, click and event helpers put a
        // String[].
        trackParams.put("trackUrl", adResponse.getLoadUrl());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdLoad started");
        sendTrackRequest(trackParams, callback);

    }

    /**
     * Sends the ad's impression URL array. A null or empty array reports an exception to the
     * callback instead.
     */
    public static void trackAdImpression(AdResponse adResponse, ApiResultCallback callback) {

        if (adResponse.getImpurls() == null || adResponse.getImpurls().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdImpression, but Impression url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", adResponse.getImpurls());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdImpression started");
        sendTrackRequest(trackParams, callback);

    }

    /**
     * Sends the video response's impression trackers. A null or empty array reports an exception
     * instead.
     */
    public static void trackAdVideoImpression(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {

        if (videoResponse.getImpTrackers() == null || videoResponse.getImpTrackers().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdVideoImpression, but video imp url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", videoResponse.getImpTrackers());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdVideoImpression started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Sends the video response's click trackers. A null or empty array reports an exception
     * instead.
     */
    public static void trackAdVideoClick(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {

        if (videoResponse.getClickTrackers() == null || videoResponse.getClickTrackers().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdVideoClick, but video click url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", videoResponse.getClickTrackers());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdVideoClick started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Sends the native response's impression trackers. A null or empty array reports an exception
     * instead.
     */
    public static void trackAdNativeImpression(AdResponse adResponse, NativeResponse nativeResponse, ApiResultCallback callback) {

        if (nativeResponse.getImpTrackers() == null || nativeResponse.getImpTrackers().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdNativeImpression, but video imp url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", nativeResponse.getImpTrackers());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdNativeImpression started");
        sendTrackRequest(trackParams, callback);

    }

    /**
     * Sends the native response's click trackers. A null or empty array reports an exception
     * instead.
     */
    public static void trackAdNativeClick(AdResponse adResponse, NativeResponse nativeResponse, ApiResultCallback callback) {

        if (nativeResponse.getClickTrackers() == null || nativeResponse.getClickTrackers().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdNativeClick, but video click url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", nativeResponse.getClickTrackers());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdNativeClick started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Sends the creativeView trackers of the video's default companion. Each missing step (no
     * companion, no event map, no creativeView key, or an empty URL list) is reported to the
     * callback as its own exception, and nothing is sent.
     */
    public static void trackAdEndCardImpression(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        Companion companion = videoResponse.getCompanion();
        if (companion == null) {
            final Throwable t = new IllegalArgumentException("trackAdEndCardImpression, but companion is null");
            callback.onResult(t);
            return;
        }

        if (companion.getTrackEvent() == null) {
            final Throwable t = new IllegalArgumentException("trackAdEndCardImpression, but TrackEvent in companion is null");
            callback.onResult(t);
            return;
        }

        // containsKey is checked before get, so a missing key gives a different message from a key
        // mapped to null or an empty array.
        if (!companion.getTrackEvent().containsKey(VideoEventType.creativeView)) {
            final Throwable t = new IllegalArgumentException("trackAdEndCardImpression, but no creativeView event in companion");
            callback.onResult(t);
            return;
        }

        String[] creativeViewEventUrls = companion.getTrackEvent().get(VideoEventType.creativeView);
        if (creativeViewEventUrls == null || creativeViewEventUrls.length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdEndCardImpression, but creativeViewEventUrls is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", creativeViewEventUrls);
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdEndCardImpression started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Sends exactly one tracker list, chosen in this order: the selected companion's, then the
     * default companion's, then the video's own click trackers. For example, with index 1 selected
     * and companions[1] having empty trackers, the default companion's trackers are used if it has
     * any.
     */
    public static void trackAdEndCardClick(
            ComponentContext context,
            AdResponse adResponse,
            VideoResponse videoResponse,
            ApiResultCallback callback
    ) {
        // The video click trackers remain the result only when both companion lookups give
        // nothing.
        String[] clickTrackers = videoResponse.getClickTrackers();

        // Prefer the click trackers of the selected companion,
        // otherwise fall back to the default companion.
        String[] selectedCompanionClickTrackers = resolveSelectedCompanionClickTrackers(context, videoResponse);
        if (selectedCompanionClickTrackers != null && selectedCompanionClickTrackers.length > 0) {
            clickTrackers = selectedCompanionClickTrackers;
        } else {
            final Companion companion = videoResponse.getCompanion();
            if (companion != null && companion.getClickTrackers() != null && companion.getClickTrackers().length > 0) {
                clickTrackers = companion.getClickTrackers();
            }
        }

        // Only when all three sources are empty is an exception reported.
        if (clickTrackers == null || clickTrackers.length == 0) {
            final Throwable t = new IllegalArgumentException(
                    "trackAdEndCardClick, but clickTrackers url is empty"
            );
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", clickTrackers);
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdEndCardClick started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Reads endcard_companion_index from the context and returns that companion's click trackers,
     * which may be null or empty. It returns null when the value is not an Integer, is negative or
     * is beyond the companions array, or when anything throws. For example, index 2 with two
     * companions gives null.
     */
    private static String[] resolveSelectedCompanionClickTrackers(
            ComponentContext context,
            VideoResponse videoResponse
    ) {
        try {
            final Object rawIndex = context != null ? context.get("endcard_companion_index") : null;
            if (!(rawIndex instanceof Integer)) {
                return null;
            }
            final int selectedIndex = (Integer) rawIndex;
            if (selectedIndex < 0) {
                return null;
            }

            final Companion[] companions = videoResponse.getCompanions();
            if (companions == null || selectedIndex >= companions.length) {
                return null;
            }

            final Companion selectedCompanion = companions[selectedIndex];
            return selectedCompanion != null ? selectedCompanion.getClickTrackers() : null;
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " resolveSelectedCompanionClickTrackers failed: " + t);
            return null;
        }
    }


    /**
     * Sends the video error URLs. A null or empty array reports an exception instead.
     */
    public static void trackAdVideoError(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {

        if (videoResponse.getError() == null || videoResponse.getError().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdVideoError, but video error url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", videoResponse.getError());
        putAdTrackParams(trackParams, adResponse);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdVideoError started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Track video events for given VideoResponse fired for AdResponse
     */
    public static void trackAdVideoEvent(
            AdResponse adResponse,
            VideoResponse videoResponse,
            Map<String, Object> dataParams,
            ApiResultCallback callback
    ) {

        // Expects a map whose video_event entry is a VideoEventType object. A null map or any
        // other value type reports an exception.
        if (dataParams == null) {
            final Throwable t = new IllegalArgumentException("trackAdVideoEvent, but dataParams is empty");
            callback.onResult(t);
            return;
        }
        Object videoEventObj = dataParams.get("video_event");
        if (videoEventObj == null || !(videoEventObj instanceof VideoEventType)) {
            final Throwable t = new IllegalArgumentException("trackAdVideoEvent, but video event is empty");
            callback.onResult(t);
            return;
        }

        VideoEventType videoEvent = (VideoEventType) videoEventObj;
        trackAdVideoEventImpl(adResponse, videoResponse, videoEvent, callback);
        // A close also sends closeLinear, so one close can produce two results on the same
        // callback.
        if (videoEvent == VideoEventType.close) {
            trackAdVideoEventImpl(adResponse, videoResponse, VideoEventType.closeLinear, callback);
        }

    }

    /**
     * Looks up the URL array for the event type in the video's track event map and sends it. Each
     * missing step is reported as its own exception. Exceptions thrown along the way are only
     * logged and do not reach the callback.
     */
    public static void trackAdVideoEventImpl(
            AdResponse adResponse,
            VideoResponse videoResponse,
            VideoEventType videoEventType,
            ApiResultCallback callback
    ) {
        try {
            if (videoResponse.getTrackEvent() == null) {
                final Throwable t = new IllegalArgumentException("trackAdVideoEvent, but TrackEvent in videoResponse is null");
                callback.onResult(t);
                return;
            }

            if (!videoResponse.getTrackEvent().containsKey(videoEventType)) {
                final Throwable t = new IllegalArgumentException("trackAdVideoEvent, but no video track event in videoResponse, event = " + videoEventType);
                callback.onResult(t);
                return;
            }

            String[] videoEventUrls = videoResponse.getTrackEvent().get(videoEventType);
            if (videoEventUrls == null || videoEventUrls.length == 0) {
                final Throwable t = new IllegalArgumentException("trackAdVideoEvent, but videoEventUrls is empty");
                callback.onResult(t);
                return;
            }

            final HashMap<String, Object> trackParams = new HashMap<>();
            trackParams.put("trackUrl", videoEventUrls);
            putAdTrackParams(trackParams, adResponse);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdVideoEvent started, videoEventType = " + videoEventType);
            sendTrackRequest(trackParams, callback);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [" + TAG + "] trackAdVideoEventImpl Failed: " + e);
        }
    }


    public static void trackAdChoicesImpression(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {

        // With no icons, or a null first icon, the method returns silently without calling the
        // callback, unlike the empty-URL case below.
        if (videoResponse.getIcon() == null || videoResponse.getIcon().length == 0) {
            return;
        }
        // 目前只做了一个
        final Icon adChoicesIcon = videoResponse.getIcon()[0];
        if (adChoicesIcon == null) {
            return;
        }

        if (TextUtils.isEmpty(adChoicesIcon.getViewTracking())) {
            final Throwable t = new IllegalArgumentException("trackAdChoicesImpression, but icon view url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        // The AdChoices impression sends a single view URL string, while the AdChoices click below
        // sends an array.
        trackParams.put("trackUrl", adChoicesIcon.getViewTracking());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdChoicesImpression started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Uses the same first-icon lookup as trackAdChoicesImpression and sends that icon's click URL
     * array. No icon returns silently, and an empty array reports an exception.
     */
    public static void trackAdChoicesClick(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {

        if (videoResponse.getIcon() == null || videoResponse.getIcon().length == 0) {
            return;
        }
        // 目前只做了一个
        final Icon adChoicesIcon = videoResponse.getIcon()[0];
        if (adChoicesIcon == null) {
            return;
        }

        if (adChoicesIcon.getClickTracking() == null || adChoicesIcon.getClickTracking().length == 0) {
            final Throwable t = new IllegalArgumentException("trackAdChoicesClick, but ad click url is empty");
            callback.onResult(t);
            return;
        }

        final HashMap<String, Object> trackParams = new HashMap<>();
        trackParams.put("trackUrl", adChoicesIcon.getClickTracking());
        putAdTrackParams(trackParams, adResponse);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdChoicesClick started");
        sendTrackRequest(trackParams, callback);
    }

    /**
     * Validates the reward callback URL, fills in its placeholders and sends it. Any exception,
     * including a failed cast, is passed to the callback before being logged.
     */
    public static void trackAdReward(ComponentContext context, AdResponse adResponse, ApiResultCallback callback) {
        try {
            final String rewardCallBackTracking = adResponse.getRewardCallbackTracking();
            if (TextUtils.isEmpty(rewardCallBackTracking)) {
                final Throwable t = new IllegalArgumentException("trackAdReward, but rewardCallbackTracking is empty");
                callback.onResult(t);
                return;
            }

            // Only the prefix is checked, so https URLs also pass.
            if (!rewardCallBackTracking.startsWith("http")) {
                final Throwable t = new IllegalArgumentException("trackAdReward, but rewardCallbackTracking is not start with http");
                callback.onResult(t);
                return;
            }

            String finalTrackReward = rewardCallBackTracking;
            // For example, the template r?t={timestamp}&a={reward_amount} with a reward amount of
            // 5 becomes r?t=<current millis>&a=5.
            if (rewardCallBackTracking.contains("{timestamp}")) {
                finalTrackReward = rewardCallBackTracking.replace("{timestamp}", "" + System.currentTimeMillis());
            }
            // The check uses the original template, but the replace runs on finalTrackReward, so
            // the timestamp already substituted is kept.
            if (rewardCallBackTracking.contains("{reward_amount}")) {
                String rewardAmount = null;
                if (context != null) {
                    // Throws ClassCastException if reward_info holds another type, which the catch
                    // reports to the callback.
                    DravivanRewardInfo rewardInfo = (DravivanRewardInfo) context.get("reward_info");
                    if (rewardInfo != null) {
                        rewardAmount = rewardInfo.getRewardAmount();
                    }
                }
                // A missing context, missing reward info or empty amount all fall back to 0.
                if (TextUtils.isEmpty(rewardAmount)) {
                    rewardAmount = "0";
                }
                finalTrackReward = finalTrackReward.replace("{reward_amount}", rewardAmount);
            }

            final HashMap<String, Object> trackParams = new HashMap<>();
            trackParams.put("trackUrl", finalTrackReward);
            putAdTrackParams(trackParams, adResponse);

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " execute: trackAdReward started");
            sendTrackRequest(trackParams, callback);

        } catch (Exception e) {
            callback.onResult(e);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [" + TAG + "] trackAdReward Failed: " + e);
        }

    }


    /**
     * Adds the retry cap, unitId and adType to the map. With no ad or an empty unit id, none of
     * these keys is added and the map keeps only what the caller put in.
     */
    public static void putAdTrackParams(HashMap<String, Object> trackParams, AdResponse adResponse) {
        if (adResponse == null) {
            return;
        }

        final String unitId = adResponse.getAdUnitId();
        if (TextUtils.isEmpty(unitId)) {
            return;
        }

        int adType = adResponse.getAdFormat();
        // The retry cap is taken from the settings for this ad format and unit, with the format
        // mapped through AdType.fromFormat.
        trackParams.put("max_track_retry_ctn",
                AdSettings.INSTANCE.getSettings(AdType.fromFormat(adType), unitId).trackRetryMaxCount);
        trackParams.put("unitId", unitId);
        trackParams.put("adType", adType);
    }
}
