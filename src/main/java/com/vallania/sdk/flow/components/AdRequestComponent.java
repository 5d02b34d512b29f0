/*
 * Runs the ad request step of a component flow on a background thread. It reads the ad model,
 * auto-load flag, session id, bidding id and extra map from the shared ComponentContext, builds
 * request parameters and an AdLoader, and starts the load. The loader's callback either stores the
 * response in the context and finishes through completeSuccess, or maps the failure to a
 * ComponentError and reports it through handleError. Both outcomes send tracking events whose
 * duration is measured from startTime, and any exception thrown while setting up the request is
 * also routed to handleError.
 */
package com.vallania.sdk.flow.components;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AdResponseStatusManager;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.JsonArrayUtil;
import com.vallania.sdk.base.network.AdLoadError;
import com.vallania.sdk.base.network.AdLoader;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.AdResponseCallback;
import com.vallania.sdk.base.network.DravivanBidHelper;
import com.vallania.sdk.base.network.Networking;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告请求组件
 */
@SceneComponent(value = "ad_request", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AdRequestComponent extends BaseComponent implements IComponent {

    /**
     * Set just before loadNext, so the durations tracked in both callbacks cover only the network
     * request, not the parameter building or the request-start tracking.
     */
    public long startTime;

    @Override
    public final void execute(final ComponentContext context,
                              final MainThreadCallback callback,
                              final JSONObject sceneParams) {
        try {
            VallaniaLog.logDuration(23);

            // The inherited field is assigned before the null check. A null config throws here and
            // is caught by the outer catch, which reports it as LOAD_FAILED_INTERNAL_ERROR.
            this.sceneParams = sceneParams;
            if (sceneParams == null) {
                throw new IllegalStateException("ad config cannot be null");
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdRequestComponent] thread name-->" + Thread.currentThread().getName());

            AuthorityManager.getInstance();
            // A missing model or one of another type fails here with an exception, which also ends
            // up in the outer catch as an internal error.
            AdModel adModel = (AdModel) context.get("default_ad_model");
            String adUnitId = adModel.getAdUnitId();
            AdType adType = AdType.fromValue(adModel.adTypeCode);

            VallaniaLog.logDuration(24);
            HashMap<String, Object> requestParams = new HashMap<>();
            // polling is 1 only when is_auto_load is present and true, and 0 when the key is
            // absent. For example, a context without the key sends polling=0.
            requestParams.put("polling", context.containsKey("is_auto_load") ?
                    (((Boolean) context.get("is_auto_load")) ? 1 : 0) : 0);

            JSONObject poJson = sceneParams.optJSONObject("requestParameters");
            if (poJson != null) {
                // customData entries are added after polling, so a customData key named polling
                // replaces the computed flag. sdk_request_id is put afterwards, so the session id
                // always wins over a customData key of the same name.
                requestParams.putAll(JsonArrayUtil.toMap(poJson.optJSONObject("customData")));
            }
            requestParams.put("sdk_request_id", context.get("adSessionId"));

            // The map is removed from the context right after it is read, so later steps that look
            // up extraMap find nothing. The same map is still passed to the loader and to the
            // request-start tracking.
            final Map<String, String> extraMap = (Map<String, String>) context.get("extraMap");
            context.remove("extraMap");
            VallaniaLog.logDuration(25);

            final AdLoader adLoader = new AdLoader(adType,
                    adUnitId,
                    AppContextHolder.getInstance().getContext(),
                    (String) context.get("biddingRequestId"),
                    requestParams,
                    extraMap
            );

            VallaniaLog.logDuration(26);
            // The listener must be attached before loadNext at the end of execute, or a response
            // would have no handler.
            adLoader.responseListener = new AdResponseCallback() {
                @Override
                public final void onSuccess(final AdResponse response) {
                    VallaniaLog.logDuration(27);
                    TrackManager.getInstance().track(new TrackEventData(response, context, "request_success")
                            .setData("response_status", "success")
                            .setData("duration", SystemClock.elapsedRealtime() - startTime)
                    );

                    try {
                        // Marks the response as header bidding (1) when a non-empty
                        // biddingRequestId is in the context, otherwise 0.
                        response.setIsHB(!TextUtils.isEmpty((CharSequence) context.get("biddingRequestId")) ? 1 : 0);

                        // Same rule as the polling request parameter, recomputed from the context
                        // when the response arrives.
                        int polling = context.containsKey("is_auto_load") ?
                                (((Boolean) context.get("is_auto_load")) ? 1 : 0) : 0;
                        response.setPolling(polling);

                        context.put("adResponse", response);
                        context.put("adType", response.getAdType());
                        // Only loads that are not auto-polled mark the response id as in use.
                        if (polling == 0) {
                            AdResponseStatusManager.markAsUsing(context, response.getId());
                        }

                        VallaniaLog.logDuration(28);
                        // A failure inside completeSuccess, including in the flow callback it
                        // runs, is turned into an internal error through handleError. If
                        // handleError itself throws, the exception is only logged.
                        try {
                            VallaniaLog.logDuration(29);
                            completeSuccess(context, callback);
                        } catch (Exception e) {
                            try {
                                handleError(context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                                        "handleAdSuccess error " + e.getMessage()), callback);
                            } catch (Exception t) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent",
                                        VideoLogFormatter.format("[AdRequestComponent] adlistener onSuccess callback failed :", t));
                            }
                        }
                    } catch (Exception e) {
                        // Reached when storing or flagging the response fails before
                        // completeSuccess runs. In that case the exception is only logged, and
                        // neither completeSuccess nor handleError is called.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent",
                                VideoLogFormatter.format("[AdRequestComponent] adlistener onSuccess callback failed :", e));
                    }
                }

                @Override
                public final void onErrorResponse(final VolleyError error) {
                    VallaniaLog.logDuration(30);
                    // Two events are sent on failure: request_failed, with the same message
                    // getErrorMessage derives for tracking and the elapsed time, then a
                    // load_lifecycle event tagged with site request_failed.
                    TrackManager.getInstance().track(new TrackEventData(context, "request_failed")
                            .setData("error_msg", getErrorMessage(error))
                            .setData("duration", SystemClock.elapsedRealtime() - startTime));

                    TrackManager.getInstance().track(new TrackEventData(context, "load_lifecycle")
                            .setData("site", "request_failed"));
                    try {
                        if (error instanceof AdLoadError) {
                            AdLoadError adLoadError = (AdLoadError) error;
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[AdRequestComponent]  error :" + error.getMessage());
                            // Each error type code selects one ComponentError. For example, a
                            // reason mapping to 1 becomes LOAD_FAILED_NO_FILL, which makes
                            // handleError raise the stored request-fail count, and 3 becomes
                            // LOAD_FAILED_BLACK_DEVICE, which makes handleError save the
                            // black-device flag.
                            switch (CampaignUtils.toErrorType(adLoadError.reason)) {
                                case 1:
                                    handleError(context, ComponentError.createCustomMsg(ComponentError.LOAD_FAILED_NO_FILL,
                                            "load failed no ad fill"), callback);
                                    break;
                                case 2:
                                    handleError(context, ComponentError.create(ComponentError.LOAD_FAILED_PLACEMENT_NOT_FOUND), callback);
                                    break;
                                case 3:
                                    handleError(context, ComponentError.create(ComponentError.LOAD_FAILED_BLACK_DEVICE), callback);
                                    break;
                                case 5:
                                    handleError(context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_AD_RESPONSE_ERROR,
                                            TextUtils.isEmpty(error.getMessage()) ? "parse ad response error" : error.getMessage()), callback);
                                    break;
                                case 8:
                                    // The timeout case passes the loader's message through as it
                                    // is, even if it is empty.
                                    handleError(context, ComponentError.createCustomMsg(ComponentError.LOAD_FAILED_TIME_OUT,
                                            error.getMessage()), callback);
                                    break;
                                case 9:
                                    handleError(context, ComponentError.create(ComponentError.LOAD_FAILED_TOO_SHORT), callback);
                                    break;
                                default:
                                    handleError(context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NETWORK_ERROR,
                                            TextUtils.isEmpty(error.getMessage()) ? "SDKNetworkError msg is null" : error.getMessage()), callback);
                            }
                        } else {
                            // Covers every error that is not an AdLoadError, including a null
                            // error, which gets a fixed message instead of a dereference.
                            handleError(context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                                    error != null && !TextUtils.isEmpty(error.getMessage()) ?
                                            error.getMessage() : "network error msg is null"), callback);
                        }

                        VallaniaLog.logDuration(31);
                    } catch (Exception e) {
                        // Catches exceptions thrown while building or reporting the mapped error
                        // and reports them once more as an internal error.
                        handleError(context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                                e.getMessage()), callback);
                    }

                }
            };

            // The request-start event is sent before startTime is set, so the time spent tracking
            // is not counted in the request duration.
            trackAdRequestStart(context, adLoader, getAdTypeString(adType), extraMap);
            startTime = SystemClock.elapsedRealtime();
            // The listener is registered on Networking for this request. Any state of zero or
            // below is tracked as a network_error event against this context.
            Networking.setNetworkMonitorCallback(new DravivanNetworkChangeListener() {
                @Override
                public void call(int state) {
                    if (state <= 0) {
                        TrackManager.getInstance().track(new TrackEventData(context, "network_error"));
                    }
                }
            });
            adLoader.loadNext();
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent",
                    LogFormatter.format("[AdRequestComponent] Failed to execute campaign request :", t));
            handleError(context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "Failed to execute campaign request " + t.getMessage()), callback);
        }
    }

    /**
     * Any type not listed, including null, is reported as INTERSTITIAL.
     */
    private static String getAdTypeString(AdType adType) {
        return adType == AdType.BANNER ? "BANNER"
                : adType == AdType.NATIVE ? "NATIVE"
                : adType == AdType.REWARDED_VIDEO ? "REWARDED_VIDEO"
                : adType == AdType.SPLASH ? "SPLASH" : "INTERSTITIAL";
    }

    /**
     * Follows the same error-type mapping as onErrorResponse, but returns only a message for
     * tracking. Mapped types use the ComponentError default text, while the timeout case returns
     * the raw message, which may be null. If the mapping throws, the exception's own message is
     * returned.
     */
    private static String getErrorMessage(VolleyError error) {
        try {
            if (error instanceof AdLoadError) {
                AdLoadError adLoadError = (AdLoadError) error;
                switch (CampaignUtils.toErrorType(adLoadError.reason)) {
                    case 1:
                        return ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_NO_FILL);
                    case 2:
                        return ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_PLACEMENT_NOT_FOUND);
                    case 3:
                        return ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_BLACK_DEVICE);
                    case 5:
                        return ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_AD_RESPONSE_ERROR);
                    case 8:
                        return error.getMessage();
                    case 9:
                        return ComponentError.getDefaultMessage(ComponentError.LOAD_FAILED_TOO_SHORT);
                    default:
                        return TextUtils.isEmpty(error.getMessage()) ? "SDKNetworkError msg is null" : error.getMessage();
                }
            } else if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                return error.getMessage();
            }
            return "network error msg is null";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The flow callback runs before the counters are reset. If the callback throws, both counters
     * keep their old values and onSuccess reports the exception through handleError.
     */
    public final void completeSuccess(ComponentContext context, final MainThreadCallback callback) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdRequestComponent] success");
        callback.run();
        // reset the stored request failure counters
        PrefStore.put(PrefKeys.REQUEST_FAIL_COUNT, 0);
        // The fail time is reset with a long zero, matching a key that is stored as a long.
        PrefStore.put(PrefKeys.REQUEST_FAIL_TIME, 0L);
    }

    /**
     * Updates the persisted no-fill and black-device state, marks the campaign load as finished in
     * the context, and then reports the failure to the callback.
     */
    public final void handleError(ComponentContext context, ComponentError componentError, ComponentCallback callback) {
        String errorMsg = "[AdRequestComponent] ad request failed :";
        try {
            // Only no-fill errors count toward the request-fail times. Every other error code
            // leaves that count unchanged.
            if (componentError != null && componentError.getErrorCode() == ComponentError.LOAD_FAILED_NO_FILL) {
                AppSettingManager.INSTANCE.increaseRequestFailTimes();
            }

            if (componentError != null && componentError.getErrorCode() == ComponentError.LOAD_FAILED_BLACK_DEVICE) {
                SettingsHolder.saveBlackDeviceState(true);
            }
            // Written before notifyResult, so the callback already sees the load marked as
            // finished.
            context.put("load_campaign_status", "finish");
            notifyResult(callback, false, componentError, context);
            // A null componentError passes the checks above, but it throws here after notifyResult
            // has run. That exception is caught and logged by the catch below.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent", errorMsg + componentError.getMessage());
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [AdRequestComponent] onError Failed: ", e));
        }
    }

    /**
     * Every exception is caught and logged, so a tracking failure never stops the request that
     * follows.
     */
    public static void trackAdRequestStart(ComponentContext context, AdLoader adLoader, String adFormat, Map<String, String> extraMap) {
        try {
            // An empty request_url is sent when the loader has not built its request yet.
            TrackEventData trackEventData = new TrackEventData(context, "load_request")
                    .setData("request_url", adLoader.request == null ? "" : adLoader.request.getUrl())
                    .setData("ad_format", adFormat)
                    .putExtraData("requestExtra",
                            DravivanBidHelper.toRequestExtraJson((Map) extraMap));
            TrackManager.getInstance().track(trackEventData);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AdRequestComponent",
                    LogFormatter.format("[AdRequestComponent] trackAdRequestStart failed :", t));
        }
    }

}
