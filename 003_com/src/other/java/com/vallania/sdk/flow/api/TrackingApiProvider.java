/*
 * Sends ad tracking URLs for the ad held in a flow context (impressions, clicks, video events, end
 * card, ad choices icon, load, reward and error) and reports each outcome to a callback. execute
 * is the entry point. It wraps the caller's callback in a TrackingResultCallback, reads the shown
 * AdResponse from the flow context under "show_ad", and dispatches on the method name to static
 * helpers. Most helpers check that their URLs exist and report an IllegalArgumentException through
 * the callback when they don't. Otherwise they build a parameter map with "trackUrl" plus ad info
 * from putAdInfo and pass it to sendTrackUrls, which adds an expiry time and hands the map to
 * TrackUrlSender. One dispatch can deliver several results to the same callback.
 */
package com.vallania.sdk.flow.api;

import static com.vallania.sdk.base.common.logging.VallaniaLog.log;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ExceptionMessageBuilder;
import com.vallania.sdk.ads.rewardads.DravivanRewardInfo;
import com.vallania.sdk.base.common.AdFormatMapper;
import com.vallania.sdk.base.common.TextJoiner;
import com.vallania.sdk.base.common.ThrowableFormatter;
import com.vallania.sdk.base.common.TrackUrlSender;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.setting.AdSettingRepository;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.NativeResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.base.network.bean.VideoTrackEvent;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.FlowParams;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEventBuilder;
import com.vallania.sdk.track.TrackSwitch;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state: every method except execute is static, so the helpers can also be called
 * directly with any TrackingResultCallback.
 */
public class TrackingApiProvider implements ApiProvider {

    /**
     * Builds an expression of the form "@{Tracking.<methodName>()}" and passes it to ApiRegistry
     * with no callback. For example, "trackAdLoad" becomes "@{Tracking.trackAdLoad()}". A null
     * context or an empty name does nothing.
     */
    public static void invokeTrackingMethod(FlowContext flowContext, String methodName) {
        if (flowContext == null || TextUtils.isEmpty(methodName)) {
            return;
        }
        ApiCallConfig context = new ApiCallConfig("@{Tracking." + methodName + "()}", true);
        ApiRegistry.INSTANCE.call(context, flowContext, null);
    }

    /**
     * Sends the ad-level impression URLs from getImpurls. The callback must be a
     * TrackingResultCallback, because the empty-URL path casts it; execute always passes one.
     */
    public static void trackAdImpression(FlowContext flowContext, AdResponse adResponse, ApiResultCallback callback) {
        String[] impurls = adResponse.getImpurls();
        int size = impurls == null ? 0 : impurls.length;
        // The analytics event is recorded before the empty check, so a response without impression
        // URLs still logs url_count 0. A failure in the event tracker is caught and logged, so it
        // never stops the URL send.
        if (TrackSwitch.isEnabled()) {
            try {
                EventTracker.getInstance().track(new TrackEventBuilder(flowContext, "track_ad_resp_imp")
                        .withParam("url_count", size));
            } catch (Exception e) {
                VallaniaLog.log(AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [TrackHelper] trackAdRespImp failed: ", e));
            }
        }
        // size is 0 for both a null array and an empty one, so both cases report the same error.
        if (size == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdImpression, but Impression url is empty"));
            return;
        }

        // Only the three impression helpers add trackMetricsContext, which passes the flow context
        // along with the URLs. Click and other helpers leave it out.
        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", impurls);
        data.put("trackMetricsContext", flowContext);
        data.put("trackUrlType", "impression");
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdImpression started");
        sendTrackUrls(data, callback);
    }

    /**
     * Follows the same steps as trackAdImpression, but takes the URLs from the video response's
     * impression trackers and records the event track_ad_vast_imp.
     */
    public static void trackAdVideoImpression(FlowContext flowContext, AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        String[] imptrackers = videoResponse.getImpTrackers();
        int size = imptrackers == null ? 0 : imptrackers.length;

        if (TrackSwitch.isEnabled()) {
            try {
                EventTracker.getInstance().track(new TrackEventBuilder(flowContext, "track_ad_vast_imp")
                        .withParam("url_count", size));
            } catch (Exception e) {
                VallaniaLog.log(AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [TrackHelper] trackAdVastImp failed: ", e));
            }
        }
        if (size == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoImpression, but video imp url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", imptrackers);
        data.put("trackMetricsContext", flowContext);
        data.put("trackUrlType", "impression");
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoImpression started");
        sendTrackUrls(data, callback);
    }

    /**
     * Sends the video response's click trackers tagged with type "click". No analytics event is
     * recorded and no flow context is attached.
     */
    public static void trackAdVideoClick(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        String[] clicktrackers = videoResponse.getClickTrackers();
        if (clicktrackers == null || clicktrackers.length == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoClick, but video click url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", videoResponse.getClickTrackers());
        data.put("trackUrlType", "click");
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoClick started");
        sendTrackUrls(data, callback);
    }

    /**
     * Native counterpart of trackAdVideoImpression: takes the impression trackers from the
     * NativeResponse and records the analytics event track_ad_native_imp.
     */
    public static void trackAdNativeImpression(FlowContext flowContext, AdResponse adResponse, NativeResponse nativeResponse, ApiResultCallback callback) {
        String[] imptrackers = nativeResponse.getImpTrackers();
        int size = imptrackers == null ? 0 : imptrackers.length;

        if (TrackSwitch.isEnabled()) {
            try {
                EventTracker.getInstance().track(new TrackEventBuilder(flowContext, "track_ad_native_imp")
                        .withParam("url_count", size));
            } catch (Exception e) {
                VallaniaLog.log(AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [TrackHelper] trackAdNativeImp failed: ", e));
            }
        }
        if (size == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdNativeImpression, but video imp url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", imptrackers);
        data.put("trackMetricsContext", flowContext);
        data.put("trackUrlType", "impression");
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdNativeImpression started");
        sendTrackUrls(data, callback);
    }

    /**
     * Native counterpart of trackAdVideoClick, using the NativeResponse click trackers.
     */
    public static void trackAdNativeClick(AdResponse adResponse, NativeResponse nativeResponse, ApiResultCallback callback) {
        String[] clicktrackers = nativeResponse.getClickTrackers();
        if (clicktrackers == null || clicktrackers.length == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdNativeClick, but video click url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", nativeResponse.getClickTrackers());
        data.put("trackUrlType", "click");
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdNativeClick started");
        sendTrackUrls(data, callback);
    }

    /**
     * Sends the creativeView URLs of the video response's single companion. Each of the four
     * missing cases reports its own message, so the callback shows which step failed: no
     * companion, no event map, no creativeView key, or an empty URL list. No trackUrlType is set.
     */
    public static void trackAdEndCardImpression(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        Companion companion = videoResponse.getCompanion();
        if (companion == null) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdEndCardImpression, but companion is null"));
            return;
        }
        if (companion.getTrackEvent() == null) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdEndCardImpression, but TrackEvent in companion is null"));
            return;
        }
        // containsKey is checked apart from the value, so a key mapped to null falls through to
        // the empty-URL check below.
        if (!companion.getTrackEvent().containsKey(VideoTrackEvent.creativeView)) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdEndCardImpression, but no creativeView event in companion"));
            return;
        }

        String[] creativeViewEventUrls = companion.getTrackEvent().get(VideoTrackEvent.creativeView);
        if (creativeViewEventUrls == null || creativeViewEventUrls.length == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdEndCardImpression, but creativeViewEventUrls is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", creativeViewEventUrls);
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdEndCardImpression started");
        sendTrackUrls(data, callback);
    }

    /**
     * Takes click trackers from the most specific source that has any. First comes the companion
     * selected in the flow context, then the video response's single companion, then the video
     * response's own click trackers.
     */
    public static void trackAdEndCardClick(FlowContext flowContext, AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        String[] clickTrackers = videoResponse.getClickTrackers();
        String[] selectedClickTrackers = resolveSelectedCompanionClickTrackers(flowContext, videoResponse);
        // Example: "endcard_companion_index" is 1 and the second of two companions has one click
        // tracker, so that one tracker is sent. With index 2 the resolver returns null, and the
        // single companion's trackers are used, or the video click trackers if those are empty.
        if (selectedClickTrackers != null && selectedClickTrackers.length > 0) {
            clickTrackers = selectedClickTrackers;
        } else {
            Companion companion = videoResponse.getCompanion();
            if (companion != null && companion.getClickTrackers() != null && companion.getClickTrackers().length > 0) {
                clickTrackers = companion.getClickTrackers();
            }
        }
        // An error is reported only when all three sources are null or empty.
        if (clickTrackers == null || clickTrackers.length == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdEndCardClick, but clickTrackers url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", clickTrackers);
        data.put("trackUrlType", "click");
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdEndCardClick started");
        sendTrackUrls(data, callback);
    }

    /**
     * Sends the video response's error URLs. No trackUrlType is set.
     */
    public static void trackAdVideoError(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        if (videoResponse.getError() == null || videoResponse.getError().length == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoError, but video error url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", videoResponse.getError());
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoError started");
        sendTrackUrls(data, callback);
    }

    /**
     * Reads the event to report from dataParams under "video_event". The value must be a
     * VideoTrackEvent; a missing value or any other type reports an error.
     */
    public static void trackAdVideoEvent(AdResponse adResponse, VideoResponse videoResponse, Map dataParams, ApiResultCallback callback) {
        if (dataParams == null) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoEvent, but dataParams is empty"));
            return;
        }
        Object obj = dataParams.get("video_event");
        if (obj == null || !(obj instanceof VideoTrackEvent)) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoEvent, but video event is empty"));
            return;
        }
        VideoTrackEvent event = (VideoTrackEvent) obj;
        trackAdVideoEventImpl(adResponse, videoResponse, event, callback);
        // A close event also fires closeLinear, so the same callback can receive two results, one
        // per event, each sent or rejected on its own.
        if (event == VideoTrackEvent.close) {
            trackAdVideoEventImpl(adResponse, videoResponse, VideoTrackEvent.closeLinear, callback);
        }
    }

    /**
     * Looks up the URL list for eventType in the video response's event map. An exception inside
     * is only logged, and the callback gets no result for it.
     */
    public static void trackAdVideoEventImpl(AdResponse adResponse, VideoResponse videoResponse, VideoTrackEvent eventType, ApiResultCallback callback) {
        try {
            if (videoResponse.getTrackEvent() == null) {
                ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoEvent, but TrackEvent in videoResponse is null"));
                return;
            }
            if (!videoResponse.getTrackEvent().containsKey(eventType)) {
                ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoEvent, but no video track event in videoResponse, event = " + eventType));
                return;
            }
            String[] videoEventUrls = videoResponse.getTrackEvent().get(eventType);
            if (videoEventUrls == null || videoEventUrls.length == 0) {
                ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdVideoEvent, but videoEventUrls is empty"));
                return;
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("trackUrl", videoEventUrls);
            putAdInfo(data, adResponse);

            log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdVideoEvent started, videoEventType = " + eventType);
            sendTrackUrls(data, callback);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [TrackingApiProvider] trackAdVideoEventImpl Failed: ", e));
        }
    }

    /**
     * Only the first icon of the video response is used. With no icon array, an empty array, or a
     * null first icon, the method returns without calling the callback. Only an icon that lacks a
     * view URL reports an error.
     */
    public static void trackAdChoicesImpression(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        if (videoResponse.getIcon() == null || videoResponse.getIcon().length == 0) {
            return;
        }
        Icon icon = videoResponse.getIcon()[0];
        if (icon == null) {
            return;
        }
        if (TextUtils.isEmpty(icon.getViewTracking())) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdChoicesImpression, but icon view url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // trackUrl holds a single string here rather than an array.
        data.put("trackUrl", icon.getViewTracking());
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdChoicesImpression started");
        sendTrackUrls(data, callback);
    }

    /**
     * Selects the icon the same way as trackAdChoicesImpression, then sends that icon's
     * click-tracking array.
     */
    public static void trackAdChoicesClick(AdResponse adResponse, VideoResponse videoResponse, ApiResultCallback callback) {
        if (videoResponse.getIcon() == null || videoResponse.getIcon().length == 0) {
            return;
        }
        Icon icon = videoResponse.getIcon()[0];
        if (icon == null) {
            return;
        }
        if (icon.getClickTracking() == null || icon.getClickTracking().length == 0) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdChoicesClick, but ad click url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", icon.getClickTracking());
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdChoicesClick started");
        sendTrackUrls(data, callback);
    }

    /**
     * Sends the response's single load URL as a string.
     */
    public static void trackAdLoad(AdResponse adResponse, ApiResultCallback callback) {
        if (TextUtils.isEmpty(adResponse.getLoadUrl())) {
            ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdLoad, but load url is empty"));
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("trackUrl", adResponse.getLoadUrl());
        putAdInfo(data, adResponse);

        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdLoad started");
        sendTrackUrls(data, callback);
    }

    /**
     * Fills the placeholders in the reward callback URL, then sends it. Unlike most helpers, an
     * exception here is both reported to the callback and logged.
     */
    public static void trackAdReward(FlowContext flowContext, AdResponse adResponse, ApiResultCallback callback) {
        try {
            String rewardCallbackTracking = adResponse.getRewardCallbackTracking();
            if (TextUtils.isEmpty(rewardCallbackTracking)) {
                ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdReward, but rewardCallbackTracking is empty"));
                return;
            }

            // The prefix test "http" accepts both http and https URLs.
            if (!rewardCallbackTracking.startsWith("http")) {
                ((TrackingResultCallback) callback).onResult(new IllegalArgumentException("trackAdReward, but rewardCallbackTracking is not start with http"));
                return;
            }

            String processedTracking = rewardCallbackTracking;
            // String.replace swaps every occurrence. For example, a URL ending "t={timestamp}"
            // ends "t=" followed by the current time in milliseconds.
            if (processedTracking.contains("{timestamp}")) {
                processedTracking = processedTracking.replace("{timestamp}", System.currentTimeMillis() + "");
            }

            // The amount comes from the DravivanRewardInfo stored under "reward_info". With no
            // context, no info or an empty amount, "0" is used, so "a={reward_amount}" becomes
            // "a=0". Any other type under that key throws ClassCastException, which the outer
            // catch reports.
            if (processedTracking.contains("{reward_amount}")) {
                String rewardAmount = null;
                if (flowContext != null) {
                    DravivanRewardInfo dravivanRewardInfo = (DravivanRewardInfo) flowContext.getValue("reward_info");
                    if (dravivanRewardInfo != null) {
                        rewardAmount = dravivanRewardInfo.getRewardAmount();
                    }
                }
                if (TextUtils.isEmpty(rewardAmount)) rewardAmount = "0";
                processedTracking = processedTracking.replace("{reward_amount}", rewardAmount);
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("trackUrl", processedTracking);
            putAdInfo(data, adResponse);

            log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdReward started");
            sendTrackUrls(data, callback);
        } catch (Exception e) {
            ((TrackingResultCallback) callback).onResult(e);
            VallaniaLog.log(AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [TrackingApiProvider] trackAdReward Failed: ", e));
        }
    }

    // Click trackers of the companion chosen for the end card, if one was recorded in the flow context
    private static String[] resolveSelectedCompanionClickTrackers(FlowContext flowContext, VideoResponse videoResponse) {
        // Every case that cannot name a usable companion returns null, which makes
        // trackAdEndCardClick fall back to the other sources.
        if (flowContext == null) {
            return null;
        }
        try {
            Object index = flowContext.getValue("endcard_companion_index");
            // The stored index must be an Integer; a missing key or any other type yields null.
            if (!(index instanceof Integer)) {
                return null;
            }
            int selectedIndex = (Integer) index;
            // A negative index, or one at or past the length of getCompanions, yields null instead
            // of throwing.
            if (selectedIndex < 0) {
                return null;
            }
            Companion[] companions = videoResponse.getCompanions();
            if (companions == null || selectedIndex >= companions.length) {
                return null;
            }
            Companion companion = companions[selectedIndex];
            return companion != null ? companion.getClickTrackers() : null;
        } catch (Throwable e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ThrowableFormatter.format("TrackingApiProvider resolveSelectedCompanionClickTrackers failed: ", e));
            return null;
        }
    }

    /**
     * Writes "expireTime" from the SDK's trackConfig into the given map, so the caller's own map
     * is changed. It then sends the map with the callback wrapped in TrackUrlResultCallback. An
     * exception is only logged, and the callback gets no result.
     */
    public static void sendTrackUrls(Map dataParams, ApiResultCallback callback) {
        try {
            dataParams.put("expireTime", SdkSettings.Holder.INSTANCE.get().trackConfig.expireTime);
            TrackUrlSender.send(dataParams, new TrackUrlResultCallback(callback));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ExceptionMessageBuilder.buildMessage("    >> [TrackingApiProvider] finalTrack Failed: ", e));
        }
    }

    /**
     * Adds the retry limit, unit id and numeric ad format under max_track_retry_ctn, unitId and
     * adType. This happens only when the response has a non-empty ad unit id; otherwise the map
     * stays as it was and the URLs go out without these keys.
     */
    public static void putAdInfo(HashMap<String, Object> data, AdResponse adResponse) {
        if (adResponse == null) {
            return;
        }
        String adId = adResponse.getAdUnitId();
        if (!TextUtils.isEmpty(adId)) {
            int adType = adResponse.getAdFormat();
            // The numeric format is converted by AdFormatMapper, and together with the unit id it
            // selects the unit setting that supplies maxTrackRetryCount.
            data.put("max_track_retry_ctn", AdSettingRepository.INSTANCE.getUnitSetting(AdFormatMapper.fromValue(adType), adId).maxTrackRetryCount);
            data.put("unitId", adId);
            data.put("adType", adType);
        }
    }

    /**
     * All results from this dispatch go through one TrackingResultCallback built from this
     * provider, the method name and the flow context. Any exception thrown while dispatching is
     * logged and turned into an ApiResult that carries the exception text.
     */
    @Override
    public final void execute(String methodName, Object params, FlowParams flowParams, FlowContext flowContext, boolean isDesignatedTime, ApiResultCallback callback) {
        log(AdLogEvent.CUSTOM, TextJoiner.concat("TrackingApiProvider execute: ", methodName));
        TrackingResultCallback trackingResultCallback = new TrackingResultCallback(this, methodName, flowContext, callback);
        try {
            // Raw track urls are sent without needing the shown ad
            if (TextUtils.equals(methodName, "handleTrackUrl")) {
                // Only a Map is sent. Any other params value returns with no result to the
                // callback.
                if (params instanceof Map) {
                    sendTrackUrls((Map) params, trackingResultCallback);
                }
                return;
            }
            // Every other method needs the shown ad. A null flowContext throws here, and the catch
            // below turns that into a result.
            AdResponse adResponse = (AdResponse) flowContext.getValue("show_ad");
            if (adResponse == null) {
                // A missing shown ad is reported as an IllegalArgumentException with no
                // description.
                trackingResultCallback.onResult(new IllegalArgumentException(""));
                return;
            }
            // videoResponse may be null. The cases that need it then do nothing and give no
            // result.
            VideoResponse videoResponse = adResponse.getVideoResponse();
            switch (methodName) {
                // Ad-level click URLs, video click trackers and native click trackers are sent
                // separately, so one call can deliver up to three results. Missing ad-level URLs
                // report an error but don't stop the video and native sends.
                case "trackAdClick":
                    if (adResponse.getClickUrls() != null && adResponse.getClickUrls().length != 0) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("trackUrl", adResponse.getClickUrls());
                        data.put("trackUrlType", "click");
                        putAdInfo(data, adResponse);
                        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdClick started");
                        sendTrackUrls(data, trackingResultCallback);
                    } else {
                        trackingResultCallback.onResult(new IllegalArgumentException("trackAdClick, but ad click url is empty"));
                    }

                    if (videoResponse != null) {
                        trackAdVideoClick(adResponse, videoResponse, trackingResultCallback);
                    }
                    if (adResponse.getNativeResponse() != null) {
                        trackAdNativeClick(adResponse, adResponse.getNativeResponse(), trackingResultCallback);
                    }

                    break;
                // Works like trackAdClick, but the second send uses the end-card click trackers
                // chosen by trackAdEndCardClick. The log line reuses the trackAdClick text.
                case "trackEndCardClick":
                    if (adResponse.getClickUrls() != null && adResponse.getClickUrls().length != 0) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("trackUrl", adResponse.getClickUrls());
                        data.put("trackUrlType", "click");
                        putAdInfo(data, adResponse);
                        log(AdLogEvent.CUSTOM, "TrackingApiProvider execute: trackAdClick started");
                        sendTrackUrls(data, trackingResultCallback);
                    } else {
                        trackingResultCallback.onResult(new IllegalArgumentException("trackAdClick, but ad click url is empty"));
                    }
                    if (videoResponse != null) {
                        trackAdEndCardClick(flowContext, adResponse, videoResponse, trackingResultCallback);
                    }

                    break;
                // Records track_ad_imp_api first, then sends ad, video and native impressions,
                // each of which reports its own result.
                case "trackAdImpression":
                    if (TrackSwitch.isEnabled()) {
                        try {
                            EventTracker.getInstance().track(new TrackEventBuilder(flowContext, "track_ad_imp_api"));
                        } catch (Exception e) {
                            log(AdLogEvent.CUSTOM, "    >> [TrackHelper] trackAdImpApi failed: " + e);
                        }
                    }
                    trackAdImpression(flowContext, adResponse, trackingResultCallback);
                    if (videoResponse != null) {
                        trackAdVideoImpression(flowContext, adResponse, videoResponse, trackingResultCallback);
                    }
                    if (adResponse.getNativeResponse() != null) {
                        trackAdNativeImpression(flowContext, adResponse, adResponse.getNativeResponse(), trackingResultCallback);
                    }
                    break;
                case "trackEndCardImpression":
                    if (videoResponse != null) {
                        trackAdEndCardImpression(adResponse, videoResponse, trackingResultCallback);
                    }
                    break;
                case "trackVideoError":
                    if (videoResponse != null) {
                        trackAdVideoError(adResponse, videoResponse, trackingResultCallback);
                    }
                    break;
                // Event params come from params when it is a Map, otherwise from
                // flowParams.params. If neither is present, trackAdVideoEvent reports an error.
                case "trackVideoEvent":
                    if (videoResponse != null) {
                        Map dataParams;
                        if (params != null && params instanceof Map) {
                            dataParams = (Map) params;
                        } else {
                            dataParams = flowParams != null ? flowParams.params : null;
                        }
                        trackAdVideoEvent(adResponse, videoResponse, dataParams, trackingResultCallback);
                    }
                    break;
                case "trackAdChoicesImpression":
                    if (videoResponse != null) {
                        trackAdChoicesImpression(adResponse, videoResponse, trackingResultCallback);
                    }
                    break;
                case "trackAdChoicesClick":
                    if (videoResponse != null) {
                        trackAdChoicesClick(adResponse, videoResponse, trackingResultCallback);
                    }
                    break;
                // Reward and load tracking read only the AdResponse, so they run whether or not a
                // video response exists.
                case "trackAdReward":
                    trackAdReward(flowContext, adResponse, trackingResultCallback);
                    break;
                case "trackAdLoad":
                    trackAdLoad(adResponse, trackingResultCallback);
                    break;
                // Unlike handleTrackUrl, this case runs only after the shown ad has been found,
                // although it does not otherwise use the ad.
                case "handleTrack":
                    if (params instanceof Map) {
                        sendTrackUrls((Map) params, trackingResultCallback);
                    }
                    break;
                default:
                    // An unknown method name gets an ApiResult with the message "not support
                    // method" rather than an exception.
                    log(AdLogEvent.CUSTOM, "TrackingApiProvider Unknown method: " + methodName);
                    ApiResult apiResult = new ApiResult(false, "", "not support method", false, 0, "native");
                    trackingResultCallback.onResult(apiResult);
                    break;
            }
        } catch (Exception e) {
            // Exceptions from the helpers that escape their own handling end up here, for example
            // a ClassCastException from a stored value of an unexpected type.
            log(AdLogEvent.CUSTOM_WITH_THROWABLE, TextJoiner.concat("TrackingApiProvider execute failed: ", methodName), e);
            ApiResult apiResult = new ApiResult(false, "", "not except error, e = " + e.toString(), false, 0, "native");
            trackingResultCallback.onResult(apiResult);
        }
    }
}
