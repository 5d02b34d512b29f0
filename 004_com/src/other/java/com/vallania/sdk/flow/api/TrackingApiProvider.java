/*
 * Sends ad tracking beacons. Each track method picks tracking URLs out of an AdResponse or its
 * VideoResponse and checks that they are present. It then puts them under the key trackUrl in a
 * map, which finalTrack stamps with the configured expireTime and hands to
 * TrackHandler.handleTrack. The instance method execute is the ApiProvider entry point: it reads
 * the ad stored in the component context under show_ad, picks a static method by name, and wraps
 * the caller's callback in a LoggingCallback. invokeTracking goes the other way, routing a named
 * call back through ApiRegistry, and most missing-URL cases reach the callback as an
 * IllegalArgumentException instead of being thrown.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.StringFormatter;
import com.vallania.sdk.base.common.TrackHandler;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; every track method is static, so the only instance behavior is the execute
 * dispatch at the end.
 */
public class TrackingApiProvider implements ApiProvider {

    /**
     * 供其他地方调用 元件的跟踪方法
     */
    public static void invokeTracking(ComponentContext context, String methodName) {
        // Returns early only when the context is null and the method name is also empty; a null
        // context with a name, or a context with an empty name, still goes on to the registry.
        if (context == null && TextUtils.isEmpty(methodName)) {
            return;
        }
        // The expression is the method name joined between "@{Tracking." and "()}", so a name of
        // trackAdClick yields @{Tracking.trackAdClick()}.
        ApiCallConfig apiCallConfig = new ApiCallConfig(
                StringFormatter.join("@{Tracking.", methodName, "()}")
                ,true
        );
        // No result callback is supplied, so callers of invokeTracking get no result back from
        // this path.
        ApiRegistry.instance.invoke(apiCallConfig, context, null);
    }

    /**
     * 广告加载跟踪
     */
    public static void trackAdLoad(AdResponse ad, ApiResultCallback callback) {
        // The load URL is a single string, unlike the array-valued trackers below, so trackUrl
        // holds a String for this call; a null or empty URL goes to the callback as an error.
        if (TextUtils.isEmpty(ad.getLoadUrl())) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdLoad, but load url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", ad.getLoadUrl());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdLoad started");
        finalTrack(trackMap, callback);
    }
    /**
     * 广告展示跟踪 image
     */
    public static void trackAdImpression(AdResponse ad, ApiResultCallback callback) {
        // Impression URLs are an array; the whole array is stored under trackUrl and sent in one
        // finalTrack call, not one call per URL.
        if (ad.getImpurls() == null || ad.getImpurls().length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdImpression, but Impression url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", ad.getImpurls());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdImpression started");
        finalTrack(trackMap, callback);
    }

    /**
     * 广告展示跟踪 video
     */
    public static void trackAdVideoImpression(VideoResponse ad, ApiResultCallback callback) {
        // Video impression trackers come from the VideoResponse, and execute sends them in
        // addition to the image impression URLs of the enclosing AdResponse.
        if (ad.getImpTrackers() == null || ad.getImpTrackers().length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdVideoImpression, but video imp url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", ad.getImpTrackers());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoImpression started");
        finalTrack(trackMap, callback);
    }

    /**
     * 广告点击跟踪 video
     */
    public static void trackAdVideoClick(VideoResponse ad, ApiResultCallback callback) {
        // Only the video's own click trackers are used here; execute sends the ad-level click URLs
        // separately before calling this.
        if (ad.getClickTrackers() == null || ad.getClickTrackers().length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdVideoClick, but video click url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", ad.getClickTrackers());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoClick started");
        finalTrack(trackMap, callback);
    }

    /**
     * 尾帧展示跟踪
     * <InLineLinear>节点下的<Companion>节点下的creativeView节点
     */
    public static void trackAdEndCardImpression(VideoResponse ad, ApiResultCallback callback) {
        // The checks go from the outer object inward: companion, its event map, the creativeView
        // key, then the URL array, and each gap has its own message so the log shows which level
        // was missing.
        Companion companion = ad.getCompanion();
        if (companion == null) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdEndCardImpression, but companion is null");
            callback.onResult(error);
            return;
        }
        if (companion.getTrackEvent() == null) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdEndCardImpression, but TrackEvent in companion is null");
            callback.onResult(error);
            return;
        }
        // containsKey is checked apart from the value, so a creativeView key mapped to a null
        // array passes here and is caught by the emptiness check below.
        if (!companion.getTrackEvent().containsKey(VideoEventType.creativeView)) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdEndCardImpression, but no creativeView event in companion");
            callback.onResult(error);
            return;
        }
        String[] creativeViewEventUrls = companion.getTrackEvent().get(VideoEventType.creativeView);
        if (creativeViewEventUrls == null || creativeViewEventUrls.length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdEndCardImpression, but creativeViewEventUrls is empty");
            callback.onResult(error);
            return;
        }

        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", creativeViewEventUrls);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdEndCardImpression started");
        finalTrack(trackMap, callback);
    }

    /**
     * 尾帧点击跟踪
     * 默认使用视频的点击跟踪地址，如果<Companion>中有点击跟踪地址，则优先使用<Companion>中的地址
     */
    public static void trackAdEndCardClick(VideoResponse ad, ApiResultCallback callback) {
        // Starts from the video's click trackers and swaps in the companion's list only when that
        // list is non-null and non-empty; for example, video trackers [a, b] with companion
        // trackers [c] sends [c], while an empty companion list keeps [a, b].
        String[] clickThroughUrls = ad.getClickTrackers();
        Companion companion = ad.getCompanion();
        if (companion != null) {
            if (companion.getClickTrackers() != null && companion.getClickTrackers().length > 0) {
                clickThroughUrls = companion.getClickTrackers();
            }
        }

        // The error fires only when both sources are empty or null.
        if (clickThroughUrls == null || clickThroughUrls.length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdEndCardClick, but clickTrackers url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", clickThroughUrls);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdEndCardClick started");
        finalTrack(trackMap, callback);
    }

    /**
     * 广告播放失败跟踪
     */
    public static void trackAdVideoError(VideoResponse ad, ApiResultCallback callback) {
        // Sends the whole array of video error tracker URLs in one call; a null or empty array is
        // reported to the callback instead.
        if (ad.getError() == null || ad.getError().length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdVideoError, but video error url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", ad.getError());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoError started");
        finalTrack(trackMap, callback);

    }
    /**
     * 广告各种状态跟踪
     */
    public static void trackAdVideoEvent(VideoResponse ad, Map dataParams, ApiResultCallback callback) {
        // dataParams comes from execute: the call argument if it is a Map, otherwise the
        // intermediate state's extras, and it is null when neither exists.
        if (dataParams == null){
            IllegalArgumentException error = new IllegalArgumentException("trackAdVideoEvent, but dataParams is empty");
            callback.onResult(error);
            return;
        }
        Object videoEvent = dataParams.get("video_event");
        // The event must be stored under video_event as a VideoEventType value; a plain string
        // naming the event fails the instanceof check and is reported as empty.
        if (videoEvent == null || !(videoEvent instanceof VideoEventType)){
            IllegalArgumentException error = new IllegalArgumentException("trackAdVideoEvent, but video event is empty");
            callback.onResult(error);
            return;
        }
        VideoEventType videoEventType = (VideoEventType) videoEvent;
        trackAdVideoEventImpl(ad,videoEventType,callback);
        // A close event therefore sends two sets of trackers and can call the callback twice, once
        // for close and once for closeLinear.
        if (videoEventType == VideoEventType.close){
            //对于close事件 同时跟踪closeLinear事件
            trackAdVideoEventImpl(ad, VideoEventType.closeLinear,callback);
        }
    }

    /**
     * 广告各种状态跟踪
     */

    public static void trackAdVideoEventImpl(VideoResponse ad, VideoEventType videoEventType, ApiResultCallback callback) {
        // Unexpected exceptions are only logged by the catch below and never reach the callback,
        // while each explicit check above reports its own error.
        try {
            if (ad.getTrackEvent() == null) {
                IllegalArgumentException error = new IllegalArgumentException("trackAdVideoEvent, but TrackEvent in videoResponse is null");
                callback.onResult(error);
                return;
            }

            // The event map is keyed by VideoEventType, so an event with no entry, such as a
            // closeLinear the response does not carry, is reported with the event named in the
            // message.
            if (!ad.getTrackEvent().containsKey(videoEventType)) {
                IllegalArgumentException error = new IllegalArgumentException("trackAdVideoEvent, but no video track event in videoResponse, event = " + videoEventType);
                callback.onResult(error);
                return;
            }
            String[] videoEventUrls = ad.getTrackEvent().get(videoEventType);

            if (videoEventUrls == null || videoEventUrls.length == 0) {
                IllegalArgumentException error = new IllegalArgumentException("trackAdVideoEvent, but videoEventUrls is empty");
                callback.onResult(error);
                return;
            }

            Map<String, Object> trackMap = new HashMap<>();
            trackMap.put("trackUrl", videoEventUrls);
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "TrackingApiProvider execute: trackAdVideoEvent started, videoEventType = "+videoEventType);
            finalTrack(trackMap, callback);
        }catch (Exception e){
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TrackingApiProvider] trackAdVideoEventImpl Failed: "+e);
        }

    }


    /**
     * choicesIcon 展示跟踪
     */
    public static void trackAdChoicesImpression(VideoResponse ad, ApiResultCallback callback) {
        // With no icons, or a null first icon, it returns without calling the callback, so the
        // caller gets no result at all; only the first icon is ever tracked.
        if (ad.getIcon() == null || ad.getIcon().length == 0) {
            return;
        }
        Icon icon = ad.getIcon()[0];
        if (icon == null) {
            return;
        }
        if (TextUtils.isEmpty(icon.getViewTracking())) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdChoicesImpression, but icon view url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        // The icon's view tracker is a single string, so trackUrl holds a String here, whereas the
        // click tracker below is an array.
        trackMap.put("trackUrl", icon.getViewTracking());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdChoicesImpression started");
        finalTrack(trackMap, callback);
    }

    /**
     * choicesIcon 点击跟踪
     */
    public static void trackAdChoicesClick(VideoResponse ad, ApiResultCallback callback) {
        if (ad.getIcon() == null || ad.getIcon().length == 0) {
            return;
        }
        Icon icon = ad.getIcon()[0];
        if (icon == null) {
            return;
        }
        // Unlike the checks above, a present icon with no click trackers is reported to the
        // callback as an error.
        if (icon.getClickTracking() == null || icon.getClickTracking().length == 0) {
            IllegalArgumentException error = new IllegalArgumentException("trackAdChoicesClick, but ad click url is empty");
            callback.onResult(error);
            return;
        }
        Map<String, Object> trackMap = new HashMap<>();
        trackMap.put("trackUrl", icon.getClickTracking());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdChoicesClick started");
        finalTrack(trackMap, callback);
    }

    /**
     * 发放奖励跟踪
     */
    public static void trackAdReward(ComponentContext context, AdResponse ad, ApiResultCallback callback) {
        // Unlike the video helpers, an exception here, such as a failed cast of reward_info, is
        // both passed to the callback and logged.
        try {
            String rewardCallbackTracking = ad.getRewardCallbackTracking();
            if (TextUtils.isEmpty(rewardCallbackTracking)) {
                IllegalArgumentException error = new IllegalArgumentException("trackAdReward, but rewardCallbackTracking is empty");
                callback.onResult(error);
                return;
            }
            // Any URL starting with "http" passes, which includes https; anything else is reported
            // before placeholders are filled.
            if (!rewardCallbackTracking.startsWith("http")) {
                IllegalArgumentException ex = new IllegalArgumentException("trackAdReward, but rewardCallbackTracking is not start with http");
                callback.onResult(ex);
                return;
            }
            // String.replace swaps every occurrence of {timestamp} for the current time in
            // milliseconds since the epoch.
            if (rewardCallbackTracking.contains("{timestamp}")) {
                rewardCallbackTracking = rewardCallbackTracking.replace(
                        "{timestamp}",
                        "" + System.currentTimeMillis()
                );
            }
            if (rewardCallbackTracking.contains("{reward_amount}")) {
                //奖励信息
                String rewardAmount = null;
                // The amount comes from the reward_info entry of the component context, cast to
                // DravivanRewardInfo. A null context, a missing entry or an empty amount falls
                // back to "0", so a template containing {reward_amount} with no reward info sends
                // 0.
                if (context != null) {
                    DravivanRewardInfo rewardInfo = (DravivanRewardInfo) context.get("reward_info");
                    if (rewardInfo != null) {
                        rewardAmount = rewardInfo.getRewardAmount();
                    }
                }
                if (TextUtils.isEmpty(rewardAmount)) {
                    rewardAmount = "0";
                }
                rewardCallbackTracking = rewardCallbackTracking.replace(
                        "{reward_amount}",
                        rewardAmount
                );
            }

            Map<String, Object> trackMap = new HashMap<>();
            trackMap.put("trackUrl", rewardCallbackTracking);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdReward started");
            finalTrack(trackMap, callback);
        }catch (Exception e){
            callback.onResult(e);
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TrackingApiProvider] trackAdReward Failed: "+e);
        }
    }

    /**
     * 最终统一调用 TrackHandler.handleTrack方法
     */
    public static void finalTrack(Map data, ApiResultCallback callback) {
        try {
            // Writes expireTime into the caller's own map, so the map passed in is changed; for
            // handleTrack and handleTrackUrl that is the argument map itself. trackUrl may hold a
            // String or a String array depending on the caller.
            data.put("expireTime", AppSettingHolder.DeviceFilter.instance.get().settings.expireTime);
            // ForwardingCallback tolerates a null callback. If reading the settings or handleTrack
            // throws, the catch only logs, and the callback is never called.
            TrackHandler.handleTrack(data, new ForwardingCallback(callback));
        } catch (Exception e){
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TrackingApiProvider] finalTrack Failed: "+e);
        }
    }

    /**
     * Results reach the caller through a LoggingCallback that holds the callback weakly, so each
     * result is logged and then forwarded only while that callback is still reachable.
     */
    @Override
    public final void execute(
            final String method,
            Object arg,
            ComponentIntermediateState intermediateState,
            ComponentContext componentContext,
            boolean useInternalParams,
            ApiResultCallback callback
    ) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: " + method);
        LoggingCallback loggingCallback = new LoggingCallback(method, new WeakReference<>(callback));
        try {
            // handleTrackUrl is checked before the ad lookup, so it works without a show_ad entry,
            // whereas handleTrack in the switch needs one; a non-Map argument for either does
            // nothing and calls no callback.
            if (TextUtils.equals(method, "handleTrackUrl")) {
                if (arg instanceof Map) {
                    finalTrack((Map) arg, loggingCallback);
                }
                return;
            }

            // A null componentContext, or a show_ad value that is not an AdResponse, throws here
            // and lands in the outer catch, which answers with a TrackResult.
            AdResponse ad = (AdResponse) componentContext.get("show_ad");
            if (ad == null) {
                // A missing ad is reported with an IllegalArgumentException whose message is
                // empty.
                loggingCallback.onResult(new IllegalArgumentException(""));
                return;
            }

            // dataParams is used only by trackVideoEvent; an explicit Map argument wins over
            // intermediateState.extras.
            Map dataParams = null;
            if (arg != null && arg instanceof Map) {
                dataParams = (Map) arg;
            } else if (intermediateState != null) {
                dataParams = intermediateState.extras;
            }

            switch (method) {
                case "trackAdLoad":
                    trackAdLoad(ad, loggingCallback);
                    break;
                case "trackAdImpression":
                    // Image and video impressions are both attempted, so one call can produce two
                    // results; for example, an ad with no image impression URLs but with video
                    // trackers yields an error followed by the video tracker's result.
                    trackAdImpression(ad, loggingCallback);
                    if (ad.getVideoResponse() != null) {
                        trackAdVideoImpression(ad.getVideoResponse(), loggingCallback);
                    }

                    break;
                case "trackAdClick":
                    // Ad-level click URLs are tracked inline here; a missing list is reported but
                    // does not stop the video click tracking below.
                    if (ad.getClickUrls() == null || ad.getClickUrls().length == 0) {
                        loggingCallback.onResult(new IllegalArgumentException("trackAdClick, but ad click url is empty"));
                    } else {
                        Map<String, Object> dataParamMap = new HashMap<>();
                        dataParamMap.put("trackUrl", ad.getClickUrls());
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdClick started");
                        finalTrack(dataParamMap, loggingCallback);
                    }
                    if (ad.getVideoResponse() != null) {
                        trackAdVideoClick(ad.getVideoResponse(), loggingCallback);
                    }

                    break;
                // The video-only cases below do nothing when the ad has no VideoResponse, and the
                // callback is not called.
                case "trackVideoError":
                    if (ad.getVideoResponse() != null) {
                        trackAdVideoError(ad.getVideoResponse(), loggingCallback);
                    }
                    break;
                // endCard类型
                case "trackEndCardImpression":
                    if (ad.getVideoResponse() != null) {
                        trackAdEndCardImpression(ad.getVideoResponse(), loggingCallback);
                    }
                    break;
                case "trackEndCardClick":
                    // The end-card click sends the same ad-level click URLs as trackAdClick, with
                    // the same log and error text, then the end-card trackers, which may
                    // themselves fall back to the video click trackers.
                    if (ad.getClickUrls() == null || ad.getClickUrls().length == 0) {
                        loggingCallback.onResult(new IllegalArgumentException("trackAdClick, but ad click url is empty"));
                    } else {
                        Map<String, Object> dataParamMap = new HashMap<>();
                        dataParamMap.put("trackUrl", ad.getClickUrls());
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdClick started");
                        finalTrack(dataParamMap, loggingCallback);
                    }
                    if (ad.getVideoResponse() != null) {
                        trackAdEndCardClick(ad.getVideoResponse(), loggingCallback);
                    }
                    break;

                //视频状态跟踪
                case "trackVideoEvent":
                    if (ad.getVideoResponse() != null) {
                        trackAdVideoEvent(ad.getVideoResponse(), dataParams, loggingCallback);
                    }
                    break;

                //choicesIcon 跟踪
                case "trackAdChoicesImpression":
                    if (ad.getVideoResponse() != null) {
                        trackAdChoicesImpression(ad.getVideoResponse(), loggingCallback);
                    }
                    break;
                case "trackAdChoicesClick":
                    if (ad.getVideoResponse() != null) {
                        trackAdChoicesClick(ad.getVideoResponse(), loggingCallback);
                    }
                    break;

                // Sends the argument map as given, after finalTrack adds expireTime; the map is
                // expected to carry its own trackUrl.
                case "handleTrack":
                    if (arg instanceof Map) {
                        finalTrack((Map) arg, loggingCallback);
                    }
                    break;

                // The component context is passed on so the reward amount can be read from its
                // reward_info entry.
                case "trackAdReward":
                    trackAdReward(componentContext, ad, loggingCallback);
                    break;

                // Unknown names are answered with a TrackResult rather than an exception, the same
                // result type the outer catch uses.
                default:
                    String msg = "TrackingApiProvider Unknown method: " + method;
                    VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                    VallaniaLog.log(adLogEvent, msg);
                    loggingCallback.onResult(new TrackResult("", "not support method"));
            }
        } catch (Exception exception) {
            // Catches anything thrown by the dispatch, including cast failures and null contexts,
            // logs it with the throwable, and turns it into a TrackResult for the caller.
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;
            VallaniaLog.log(adLogEvent, "TrackingApiProvider execute failed: " + method, exception);
            loggingCallback.onResult(new TrackResult("", "not except error, e = " + exception.toString()));
        }
    }
}
