/*
 * Runs a bid request for an ad unit and reports the outcome through tracking events and a
 * BidResultListener. bidRequest records a start time, sends the sdk_bidding_request event and
 * moves the work off the main thread. doBidRequest then reads the context and settings and picks a
 * route: one request to the fixed bidding URL, or HostFailoverExecutor when domain switching is
 * on. requestBidOnce merges the caller's params into the bid body and sends it, directly with
 * OkHttp when consent is on and through the campaign Volley queue otherwise. The success and
 * failure tracking methods measure duration from that start time. reportTrack separately hands a
 * tracking URL to the API layer.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.authority.AuthorityManager;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.common.paramter.DravivanBidParameter;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.host.BidResultCallback;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DravivanBidHelper {

    /**
     * Final outcome of a bid; a failure arrives as a plain message string, not an exception.
     */
    public interface BidResultListener {
        void onSuccessResponse(DravivanBidResponse response);
        void onErrorResponse(String error);
    }

    /**
     * 通过 API 层上报追踪链接
     */
    public static void reportTrack(String url){
        // The callback only logs the message of a TrackResult. A null or other result returns
        // early, and any exception while logging is swallowed.
        ApiResultCallback adListener = result -> {
            String tag = "reportTrackBidWin: ";
            try {
                if (null == result || !(result instanceof TrackResult)) {
                    return;
                }
                TrackResult adResult = TrackResult.class.cast(result);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag + adResult.message);
            } catch (Exception ignored) {
            }
        };
        
        // A null or empty URL returns before anything is built or sent, so the callback above is
        // never invoked.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // 使用API层执行并发送
        try {
            // The call is named by an expression string, and its only input is the URL under the
            // key trackUrl.
            ApiCallConfig config = new ApiCallConfig("@{Tracking.handleTrackUrl()}", true);
            Map<String, Object> inputMap = new HashMap<>();
            inputMap.put("trackUrl", url);
            config.params = inputMap;

            ComponentContext componentContext = new ComponentContext();
            ApiRegistry.instance.call(config, componentContext, adListener);
        } catch (Exception e) {
            // Failures while building or dispatching the call are only logged; the caller receives
            // no signal.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [TrackingApiProvider] tracking Failed: ", e));
        }
    }

    public static void bidRequest(String adUnitId, String extra, BidResultListener resultListener) {
        bidRequest(adUnitId, extra, resultListener, null);
    }

    /**
     * start comes from elapsedRealtime, a monotonic clock, and is carried into BidExecutorTask or
     * doBidRequest and then into the BidResponseCallback. The measured duration therefore includes
     * the thread switch as well as the network round trip.
     */
    public static void bidRequest(String adUnitId, String extra, BidResultListener resultListener, Map<String,Object> requestParams) {
        final long start = SystemClock.elapsedRealtime();
        // The request event is sent before any thread switch or validation, so it is recorded even
        // when the request later fails.
        trackBiddingRequest(extra, requestParams);
        // On the main thread the work is queued on the core thread pool; on any other thread
        // doBidRequest runs synchronously on the caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()){
            // 主线程时切到线程池执行
            ThreadPoolManager.executeCoreReq(new BidExecutorTask(adUnitId, extra, resultListener, requestParams, start));
        }else{
            doBidRequest(adUnitId, extra, resultListener, requestParams, start);
        }
    }

    /**
     * A null listener makes this a no-op. Anything the listener throws is swallowed, so a faulty
     * listener cannot break the caller.
     */
    static void notifyError(BidResultListener resultListener, String errorMsg) {
        if (resultListener == null) return;
        try {
            resultListener.onErrorResponse(errorMsg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 竞价主流程
     */
    static void doBidRequest(String adUnitId, String extra, BidResultListener resultListener, Map<String,Object> requestParams, long start){
        // Any throwable raised here, including the null-context RuntimeException, ends as
        // notifyError with the fixed message "failed". Failures inside requestBidOnce are caught
        // there and go to the callback instead.
        try{
            AuthorityManager.getInstance();
            final Context context = AppContextHolder.getInstance().getContext();
            if (null == context) {
                throw new RuntimeException(
                        "bidRequest context is null");
            }

            // 打包参数
            final boolean isConsentOn = SettingsHolder.appSettings.isConsentOn();
            // The same adApi timeout setting also configures DravivanRequest's retry policy, so
            // both transports take their limits from one setting.
            TimeoutConfig timeoutConfig = TimeoutConfig.fromSettings(SettingsHolder.appSettings.response
                    .getGlobalConfig().getTimeouts().getAdApi());

            // The bundle holds the same values that the direct route passes to requestBidOnce one
            // by one; only the failover route uses it.
            BidRequestParams params = new BidRequestParams(context, adUnitId, extra, requestParams,
                    isConsentOn, timeoutConfig);

            // Both routes report through this one callback. The direct route wraps it in
            // BidCallbackAdapter to fit the BidResultCallback type that requestBidOnce takes.
            BidResponseCallback bidCallback = new BidResponseCallback(
                    extra, start, requestParams, resultListener);

            if (!SettingsHolder.appSettings.isDomainSwitchOpen()) {
                // 配置关闭：直接对原始域名发起请求
                String url = CommonConstants.getAdBiddingUrl();
                requestBidOnce(context, url, adUnitId, extra, requestParams, isConsentOn, timeoutConfig,
                        new BidCallbackAdapter(bidCallback));
            } else {
                // 配置开启：使用 HostFailoverExecutor 进行主备切换
                HostFailoverExecutor.executeWithFailover("/bidding", params, bidCallback);
            }



        }catch(Throwable e){
            // resultListener may be null here; notifyError checks for that.
            notifyError(resultListener, "failed");
        }
    }

    /**
     * 单次竞价请求
     */
    static void requestBidOnce(Context context, String url, String adUnitId, String extra,
                               Map<String, Object> requestParams, boolean isConsentOn,
                               TimeoutConfig timeoutConfig, BidResultCallback callback) {
        try {
            // An empty URL is reported through the callback rather than thrown, so the caller
            // handles a single failure path.
            if (TextUtils.isEmpty(url)) {
                callback.onError(new IOException("invalid bidding url"));
                return;
            }

            // 构建 URL 和 body，已有的 body 字段不被覆盖
            DravivanBidParameter parameter = new DravivanBidParameter(url);
            parameter.setBidInfo(adUnitId, extra);
            // Caller params are added only for non-null keys that are not already in the body; a
            // null body accepts every non-null key. Example: if the body already holds key A, the
            // entry A=x is skipped and B=y is added.
            if (null != requestParams && !requestParams.isEmpty()) {
                Map<String, Object> body = parameter.getBody();
                for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
                    String key = entry.getKey();
                    if (null != key && (null == body || !body.containsKey(key))) {
                        parameter.addBody(key, entry.getValue());
                    }
                }
            }

            // The URL and body are serialized once here and used by whichever transport is chosen
            // below.
            String fullUrl = parameter.getFullUrl();
            String body = parameter.getStringBody();

            // The queued path uses DravivanRequest's retry policy. The direct path uses
            // timeoutConfig instead.
            if (isConsentOn) {
                // 同意模式：OkHttp 直接解析
                OkHttpDirectRequester.sendRequestWithTimeouts(fullUrl, body, timeoutConfig,
                        1, new BidResponseParser(), new BidDirectCallback(callback));
            } else {
                // 未同意模式：通过 Volley 队列
                DravivanBidRequest bidRequest = new DravivanBidRequest(context, parameter,
                        new BidRequestListener(callback));
                // The queued request is parsed by DravivanBidRequest, and its result reaches the
                // callback through BidRequestListener.
                Networking.getCampaignRequestQueue().add(bidRequest);
            }

        } catch (Throwable e) {
            // Build and send failures are logged and reported through callback.onError instead of
            // being thrown back to doBidRequest.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "DravivanBidHelper request once failed", e);
            callback.onError(e);
        }
    }

    /**
     * 上报竞价请求埋点：sdk_bidding_request
     */
    private static void trackBiddingRequest(String adUnitId, Map<String, Object> requestParams) {
        try {
            TrackEventData trackEventData = new TrackEventData(null, "sdk_bidding_request");
            trackEventData.adUnitId = adUnitId;
            // Mediation is set only when the source param yields a non-empty string. All params
            // are also attached as JSON under requestExtra.
            String mediation = resolveMediation(requestParams);
            if (!TextUtils.isEmpty(mediation)) {
                trackEventData.mediation = mediation;
            }
            trackEventData.putExtraData("requestExtra", toRequestExtraJson(requestParams));
            TrackManager.getInstance().track(trackEventData);
        } catch (Throwable e) {
            // Tracking failures are logged and never affect the bid request itself.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "trackBiddingRequest failed", e);
        }
    }

    /**
     * Returns the source entry as a String: String values as they are, other values through
     * String.valueOf, and null when the map is empty, the key is missing or the lookup throws.
     * Example: source=3 (an Integer) gives "3".
     */
    private static String resolveMediation(Map<String, Object> requestParams) {
        if (null == requestParams || requestParams.isEmpty()) {
            return null;
        }
        try {
            Object data = requestParams.get("source");
            if (data instanceof String) {
                return (String) data;
            }
            return null == data ? null : String.valueOf(data);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 上报竞价成功埋点：sdk_bidding_success
     */
    static void trackBiddingSuccess(String adUnitId, String requestId, long begin, Map<String, Object> requestParams) {
        // Only the success event records requestId. Duration is the milliseconds elapsed since
        // begin; for example, begin 1000 and now 1350 gives 350.
        try {
            TrackEventData trackEventData = new TrackEventData(null, "sdk_bidding_success");
            trackEventData.requestId = requestId;
            trackEventData.adUnitId = adUnitId;
            String mediation = resolveMediation(requestParams);
            if (!TextUtils.isEmpty(mediation)) {
                trackEventData.mediation = mediation;
            }
            trackEventData.putData("duration", SystemClock.elapsedRealtime() - begin);
            TrackManager.getInstance().track(trackEventData);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "trackBiddingSuccess failed", e);
        }
    }

    /**
     * 上报竞价失败埋点：sdk_bidding_failed
     */
    static void trackBiddingFailed(String adUnitId, String errorMsg, long begin, Map<String, Object> requestParams) {
        try {
            TrackEventData trackEventData = new TrackEventData(null, "sdk_bidding_failed");
            trackEventData.adUnitId = adUnitId;
            String mediation = resolveMediation(requestParams);
            if (!TextUtils.isEmpty(mediation)) {
                trackEventData.mediation = mediation;
            }
            // A null message is stored as an empty string, so the error_msg field is always
            // present.
            trackEventData.putData("error_msg", errorMsg == null ? "" : errorMsg);
            trackEventData.putData("duration", SystemClock.elapsedRealtime() - begin);
            TrackManager.getInstance().track(trackEventData);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "trackBiddingFailed failed", e);
        }
    }

    /**
     * 将 requestExtra Map 转换为 JSONObject（无数量限制）
     */
    public static JSONObject toRequestExtraJson(Map<String, Object> requestExtra) {
        // Always returns a non-null object, which is empty for null or empty input. Entries with
        // empty keys are skipped, and null values become JSONObject.NULL so the key is kept. If
        // put throws partway through, the entries added so far are returned.
        JSONObject result = new JSONObject();
        if (null == requestExtra || requestExtra.isEmpty()) {
            return result;
        }
        try {
            for (Map.Entry<String, Object> entry : requestExtra.entrySet()) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Object value = entry.getValue();
                result.put(key, value == null ? JSONObject.NULL : value);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "toRequestExtraJson failed", e);
        }
        return result;
    }

}
