/*
 * Runs the ad-request step of a component flow. It reads the ad model and request options from the
 * shared ComponentContext, builds an AdLoader with merged request parameters, records a
 * load_request event and starts loading. The loader's callback either stores the AdResponse in the
 * context and reports success through onAdSuccess, or maps the network error to a ComponentError
 * and reports failure through handleAdFailure. requestStartTime is set just before loading and is
 * read by both callback paths to compute the request duration.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdResponseStatusManager;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.authority.PrivacyAuthority;
import com.vallania.sdk.base.common.campaign.CampaignStatusCodes;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.JsonUtils;
import com.vallania.sdk.base.network.AdError;
import com.vallania.sdk.base.network.AdResponseCallback;
import com.vallania.sdk.base.network.AdLoader;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.NetworkMonitorCallback;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.volley.Request;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The annotation registers the component under the key "ad_request" with background thread mode,
 * so start is expected to run off the main thread; the thread name is logged early so this can be
 * checked.
 */
@SceneComponent(threadMode = SceneComponent.ThreadMode.BACKGROUND, value = "ad_request")
public class AdRequestComponent extends BaseComponent implements IComponent {

    /**
     * Milliseconds from SystemClock.elapsedRealtime, captured right before loadAd; onSuccess and
     * trackRequestFailed subtract it from the current value to report the request duration.
     */
    public long requestStartTime;

    @Override
    public final void start(final ComponentContext flowContext, final CallbackWrapper callback, JSONObject config) {
        try {
            VallaniaLog.logDuration(23);
            this.sceneJson = config;

            // A null config throws here on purpose, so the outer catch turns it into an
            // internal-error failure instead of a crash.
            if (sceneJson == null) {
                throw new IllegalStateException("ad config cannot be null");
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdRequestComponent] thread name-->" + Thread.currentThread().getName());
            // The privacy check comes before any request is built, so a blocked user produces no
            // network traffic and gets LOAD_FAILED_NOT_TRACK_STATUS.
            if (PrivacyAuthority.getInstance().isRequestBlockedByPrivacy()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{" [AdRequestComponent] , user set do_not_track, callback ad failed"});
                handleAdFailure(flowContext, ComponentError.create(ComponentError.LOAD_FAILED_NOT_TRACK_STATUS), callback);
                return;
            }

            // If the context holds no "default_ad_model", the next line throws and the outer catch
            // reports an internal error.
            AdFlowModel flowModel = flowContext.get("default_ad_model");
            String adUnitId = flowModel.getAdUnitId();

            AdType adType = AdType.fromValue(flowModel.adType);
            VallaniaLog.logDuration(24);
            Map<String, Object> requestParamsMap = new HashMap<>();
            // A missing "is_auto_load" key counts as false, which sends polling 0; true sends
            // polling 1.
            Boolean isAutoLoad = false;
            if (flowContext.has("is_auto_load")) {
                isAutoLoad = flowContext.get("is_auto_load");
            }
            requestParamsMap.put("polling", isAutoLoad ? 1 : 0);
            // Later puts override earlier ones. For example, customData containing "polling": 5
            // replaces the polling value set above, and an "sdk_request_id" in customData is
            // replaced by the session id on the next line.
            JSONObject requestParamsJson = sceneJson.optJSONObject("requestParameters");
            if (requestParamsJson != null) {
                requestParamsMap.putAll(JsonUtils.toMap(requestParamsJson.optJSONObject("customData")));
            }
            requestParamsMap.put("sdk_request_id", flowContext.get("adSessionId"));
            // extraMap is used once: it is taken out of the context so a later request on the same
            // context does not send it again. Its entries are merged last, so they win over
            // customData.
            Map<String, String> extraMap = flowContext.get("extraMap");
            flowContext.remove("extraMap");
            VallaniaLog.logDuration(25);
            if (extraMap != null) {
                requestParamsMap.putAll(extraMap);
            }
            // The bid token may be absent; onSuccess reads the same key again to decide whether
            // the response counts as header bidding.
            AdLoader adLoader = new AdLoader(adType, adUnitId, AppContextHolder.getInstance().getContext(), flowContext.<String>get("bidToken"), requestParamsMap);
            VallaniaLog.logDuration(26);
            // The listener is attached before loadAd is called, so it is in place when the loader
            // reports back.
            adLoader.adLoadListener = new AdResponseCallback() {
                @Override
                public final void onSuccess(final AdResponse adResponse) {

                    VallaniaLog.logDuration(27);
                    TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, flowContext, "request_success")
                            .putExtra("response_status", "success")
                            .putExtra("duration", SystemClock.elapsedRealtime() - requestStartTime));

                    try {
                        // isHB is 1 when a non-empty bid token was used and 0 when it was null or
                        // empty.
                        adResponse.setIsHB(TextUtils.isEmpty(flowContext.<String>get("bidToken")) ? 0 : 1);
                        // The flag is read again from the context rather than reused from start,
                        // so it reflects the value at response time.
                        Boolean isAutoLoad = false;
                        if (flowContext.has("is_auto_load")) {
                            isAutoLoad = flowContext.get("is_auto_load");
                        }
                        adResponse.setPolling(isAutoLoad ? 1 : 0);
                        flowContext.put("adResponse", adResponse);
                        // Only responses that were not auto-loaded are marked as in use through
                        // AdResponseStatusManager; polled responses are stored in the context but
                        // not marked.
                        if (!isAutoLoad) {
                            AdResponseStatusManager.markAsUsing(flowContext, adResponse.getId());
                        }
                        VallaniaLog.logDuration(28);
                        // The inner try turns an exception in onAdSuccess into a failure report.
                        // An exception in the steps above it reaches only the outer catch, which
                        // logs it and sends no callback.
                        try {
                            VallaniaLog.logDuration(29);
                            onAdSuccess(flowContext, callback);
                        } catch (Exception e) {
                            handleAdFailure(flowContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "handleAdSuccess error " + e.getMessage()), callback);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent",
                                ErrorFormatter.format("[AdRequestComponent] adlistener onSuccess callback failed :", e));
                    }
                }

                @Override
                public final void onErrorResponse(final VolleyError error) {

                    // Order matters for the trace: first the request_failed event with its
                    // duration, then the load_lifecycle event, and only then the error is mapped
                    // and reported.
                    VallaniaLog.logDuration(30);
                    trackRequestFailed(flowContext, error);
                    TrackManager.getInstance().trackEvent(new TrackEventData(flowContext, "load_lifecycle").putExtra("site", "request_failed"));
                    handleAdError(flowContext, error, callback);
                }
            };

            String adFormat;

            // Any ad type not listed here, including interstitial, is reported with the ad_format
            // "INTERSTITIAL".
            if (adType == AdType.BANNER) {
                adFormat = "BANNER";

            } else if (adType == AdType.NATIVE) {
                adFormat = "NATIVE";

            } else if (adType == AdType.REWARDED_VIDEO) {
                adFormat = "REWARDED_VIDEO";

            } else if (adType == AdType.SPLASH) {
                adFormat = "SPLASH";

            } else {
                adFormat = "INTERSTITIAL";
            }

            Request request = adLoader.request;
            // When the loader built no request, an empty URL is tracked rather than dereferencing
            // null.
            String requestUrl = request == null ? "" : request.getUrl();
            TrackManager.getInstance().trackEvent(new TrackEventData(flowContext, "load_request").putExtra("request_url", requestUrl)
                    .putExtra("ad_format", adFormat));
            // The clock starts after the load_request event is tracked, so the reported duration
            // covers only loadAd and the wait for the response.
            requestStartTime = SystemClock.elapsedRealtime();
            // The monitor is installed through a static call on Networking, not on adLoader; it
            // tracks each URL it is given as a network_duration event for this flowContext.
            Networking.setNetworkMonitorCallback(new NetworkMonitorCallback() {

                @Override
                public final void onRequestUrl(String requestUrl) {
                    TrackManager.getInstance().trackEvent(new TrackEventData(flowContext, "network_duration").putExtra("request_url", requestUrl));
                }
            });
            adLoader.loadAd();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent",
                    ErrorFormatter.format("[AdRequestComponent] Failed to execute campaign request :", e));
            handleAdFailure(flowContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute campaign request " + e.getMessage()), callback);
        }
    }


    /**
     * Maps a failed response to a ComponentError. For AdError, the category id passes through
     * CampaignStatusCodes.toOrdinal: 1 is no fill, 2 is placement not found, 3 is a blacklisted
     * device, 8 is a timeout that carries the server message, and any other value is a network
     * error. Every other error, including null, becomes an internal error.
     */
    private void handleAdError(ComponentContext flowContext, VolleyError error, CallbackWrapper callback) {
        try {
            if (error instanceof AdError) {
                String categoryId = ((AdError) error).categoryId;
                Throwable adError = error;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdRequestComponent]  error :" + adError.getMessage());
                switch (CampaignStatusCodes.toOrdinal(categoryId)) {
                    case 1:

                        handleAdFailure(flowContext, ComponentError.createCustomMsg(ComponentError.LOAD_FAILED_NO_FILL, "load failed no ad fill"), callback);
                        break;

                    case 2:
                        handleAdFailure(flowContext, ComponentError.create(ComponentError.LOAD_FAILED_PLACEMENT_NOT_FOUND), callback);
                        break;

                    case 3:
                        handleAdFailure(flowContext, ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE), callback);
                        break;

                    case 8:
                        handleAdFailure(flowContext, ComponentError.createCustomMsg(ComponentError.LOAD_FAILED_TIME_OUT, adError.getMessage()), callback);
                        break;
                    default:
                        String message;
                        // An empty message is replaced by a fixed placeholder so the error never
                        // carries a blank text.
                        if (TextUtils.isEmpty(error.getMessage())) {
                            message = "SDKNetworkError msg is null";
                        } else {
                            message = error.getMessage();
                        }
                        handleAdFailure(flowContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NETWORK_ERROR, message), callback);
                        break;
                }
            } else {
                String errorMsg;
                if (error == null || TextUtils.isEmpty(error.getMessage())) {
                    errorMsg = "network error msg is null";
                } else {
                    errorMsg = error.getMessage();
                }
                handleAdFailure(flowContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, errorMsg), callback);
            }
            VallaniaLog.logDuration(31);
        } catch (Exception e) {
            handleAdFailure(flowContext, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, e.getMessage()), callback);
        }
    }

    /**
     * Uses the same category mapping as handleAdError but produces only the error_msg text for
     * tracking. Cases 1 to 3 use ComponentError's default messages, while case 8 passes the raw
     * message, which may be null.
     */
    private void trackRequestFailed(ComponentContext flowContext, VolleyError error) {
        TrackManager trackManager = TrackManager.getInstance();
        TrackEventData data = new TrackEventData(flowContext, "request_failed");
        String errorMsg;
        try {
            if (error instanceof AdError) {
                switch (CampaignStatusCodes.toOrdinal(((AdError) error).categoryId)) {
                    case 1:
                        errorMsg = ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_NO_FILL);
                        break;
                    case 2:
                        errorMsg = ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_PLACEMENT_NOT_FOUND);
                        break;
                    case 3:
                        errorMsg = ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_BLACK_DEVICE);
                        break;
                    case 8:
                        errorMsg = error.getMessage();
                        break;
                    default:
                        errorMsg = TextUtils.isEmpty(error.getMessage()) ? "SDKNetworkError msg is null" : error.getMessage();
                        break;
                }
            } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                errorMsg = error.getMessage();
            } else {
                errorMsg = "network error msg is null";
            }
        } catch (Exception ex) {
            // If mapping throws, the exception's own message is tracked instead, so the event and
            // its duration are still sent.
            errorMsg = ex.getMessage();
        }
        trackManager.trackEvent(data.putExtra("error_msg", errorMsg)
                .putExtra("duration", SystemClock.elapsedRealtime() - requestStartTime));
    }

    /**
     * Success is reported first; only afterwards are the stored no-ad count and time reset to
     * zero.
     */
    public final void onAdSuccess(ComponentContext flowContext, CallbackWrapper callback) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdRequestComponent] success");
        handleResult(callback, true, null, flowContext);
        PreferenceStore.put(PreferenceKeys.NO_AD_NUM, 0);
        PreferenceStore.put(PreferenceKeys.NO_AD_TIME, 0L);
    }

    /**
     * Side effects run before the flow is told of the failure. A no-fill error resets the device
     * filter's no-ad count strategy, and a blacklisted-device error sets the non-EEA flag to true.
     */
    public final void handleAdFailure(ComponentContext flowContext, ComponentError componentError, IComponent.ComponentCallback callback) {
        try {
            // A null componentError skips both checks and is passed to handleResult as it is; the
            // log line after it then throws, and the catch records that.
            if (componentError != null && componentError.getErrorCode() == ComponentError.LOAD_FAILED_NO_FILL) {
                AppSettingHolder.DEVICE_FILTER.resetNoAdCountStrategy();
            }
            if (componentError != null && componentError.getErrorCode() == ComponentError.LOAD_FAILED_BLACK_DEVICE) {
                AppSettingManager.setNonEEA(true);
            }
            // "load_campaign_status" is set to "finish" on every failure that reaches this line,
            // so later steps can see that the campaign load has ended.
            flowContext.put("load_campaign_status", "finish");
            handleResult(callback, false, componentError, flowContext);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent", "[AdRequestComponent] ad request failed :" + componentError.getMessage());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdRequestComponent] onError Failed: ", e));
        }
    }
}
