/*
 * Builds one ad-load request when constructed, then on each loadAd call either sends it through
 * the campaign request queue, hands the next already-parsed response to the listener, or follows a
 * continuation URL with a new request. The constructor picks the server host and chooses the
 * bidding-result URL when adInfo is non-empty. The loading and failed flags are checked before the
 * lock for a quick exit and checked again inside it. responseIterator and adLoadListener are
 * public fields that this class only reads. Every failure reaches the listener through
 * deliverError, which maps network error types to AdError codes.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iab.omid.library.zmaticoo.Omid;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.CommonParameter;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.network.volley.AuthFailureError;
import com.vallania.sdk.base.network.volley.RedirectError;
import com.vallania.sdk.base.network.volley.RequestQueue;
import com.vallania.sdk.base.network.volley.ServerError;
import com.vallania.sdk.base.network.volley.TimeoutError;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public final class AdLoader {
    /**
     * Held weakly so the loader does not keep the context alive; loadAd sends nothing once it has
     * been cleared.
     */
    public final WeakReference<Context> contextRef;
    public final AdType adLoadParams;
    /**
     * Merged into the body of every request built by buildParams; the constructor calls
     * containsKey on it, so it must not be null there.
     */
    public final HashMap extraParams;
    public final RequestContext requestContext;
    public final Object lock = new Object();

    /**
     * Set to true just before a request is queued, making later loadAd calls return at once.
     */
    public volatile boolean loading;
    /**
     * When true, loadAd reports error code 8 instead of loading.
     */
    public volatile boolean failed;

    public AdRequest adRequest;

    public AdResponseIterator responseIterator;

    public AdResponseCallback adLoadListener;

    /**
     * Stays empty unless extraParams holds a String under "sdk_request_id"; it is passed to every
     * AdRequest.
     */
    public String requestId = "";

    public AdLoader(AdType adLoadParams,
             String adUnitId,
             Context context,
             String adInfo,
             HashMap extraParams) {

        this.contextRef = new WeakReference<>(context);
        this.adLoadParams = adLoadParams;
        this.extraParams = extraParams;

        if (extraParams.containsKey("sdk_request_id")) {
            try {
                Object value = extraParams.get("sdk_request_id");
                if (value instanceof String) {
                    requestId = (String)value;
                }
            } catch (Exception ex) {
                requestId = "";
            }
        }

        requestContext = new RequestContext(this);
        loading = false;
        failed = false;

        AppSettingManager appSettingManager = AppSettingHolder.instance;
        // Queues a check of the server-host setting before the host list below is read.
        ExecutorManager.execute(new AppSettingInitTask(appSettingManager, false, "sdkServerHost"),
                "AppSetting_checkUpdate");

        String host = null;
        String[] hosts = appSettingManager.settings.serverHosts;
        // Only the first configured host is considered, and it is kept only if its protocol starts
        // with "http"; an ftp URL leaves host null.
        if (hosts != null && hosts.length > 0) {
            try {
                String dnsServer = hosts[0];
                String protocol = new URL(dnsServer).getProtocol();
                if (protocol.startsWith("http")) {
                    host = dnsServer;
                }
            } catch (MalformedURLException e) {
                // A malformed host is logged and host stays null, so the default below is used.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "Invalid http domain name format, msg=" + e.getMessage());
            }
        }
        // Also covers a null or empty host list and a rejected protocol.
        if (TextUtils.isEmpty(host)) {
            host = CommonConstants.getHost();
        }


        String url = CommonConstants.getAdLoadUrl(host);
        // A non-empty adInfo switches to the bidding-result URL, and buildParams also adds it as
        // the request_id query.
        if(!TextUtils.isEmpty(adInfo)) {
            url = CommonConstants.getAdBiddingResultUrl(host, adInfo);
        }
        // Built once here; the first loadAd call sends this same object.
        final AdRequest adRequest = new AdRequest(
                buildParams(url, adUnitId, adInfo),
                adLoadParams, adUnitId, context, requestId,
                requestContext);
        this.adRequest = adRequest;
    }

    /**
     * 请求广告
     */
    public final void loadAd() {
        // Quick check without the lock; it is repeated inside the lock because another thread may
        // start a request in between.
        if (loading) {
            //正在请求广告
            return;
        }

        // Checked before the lock, so a failed loader reports code 8 without touching any other
        // state.
        if(failed) {
            deliverError(new AdError("ad loader failed", 8));
            return;
        }
        synchronized (lock) {
            if (loading) {
                return;
            }
            // No responses have been parsed yet, so this is the first network request for this
            // loader.
            if (responseIterator == null) {
                if(AdCacheHolder.instance.entries.get(adRequest.adUnitId) != null) {
                    // 该广告单元已有缓存结果
                    throw new ClassCastException();
                } else {
                    final AdRequest adRequest = this.adRequest;
                    final Context context = this.contextRef.get();
                    // With a cleared context the call returns silently, delivers no error and
                    // leaves loading false, so a later call can try again.
                    if (context == null)
                        return;
                    // The body is logged as text, or as "<no body>" when getBody returns null.
                    String requestBody = "<no body>";
                    if (adRequest.getBody() != null)
                        requestBody = new String(adRequest.getBody());
                    VallaniaLog.log(VallaniaLog.AdLogEvent.REQUESTED, adRequest.getUrl(),
                            requestBody);
                    loading = true;
                    final RequestQueue campaignRequestQueue = Networking
                            .getCampaignRequestQueue();
                    this.adRequest = adRequest;
                    campaignRequestQueue.add(adRequest);
                }
                return;
            }
            // Remaining responses are handed out one per call without any network traffic; if
            // reading one fails, onSuccess receives null.
            if (responseIterator.hasNext()) {
                AdResponse response;
                try {
                    response = (AdResponse) this.responseIterator.responses.next();
                } catch (Exception e) {
                    response = null;
                }
                if (this.contextRef.get() != null) {
                    SystemClock.uptimeMillis();
                }
                final AdResponseCallback adLoadListener = this.adLoadListener;
                if (adLoadListener != null) {
                    adLoadListener.onSuccess(response);
                }
                return;
            }
            // The parsed responses are used up but the server gave a continuation URL, so a new
            // request goes there with the same unit, type, request id and RequestContext, and an
            // empty adInfo so no request_id query is added.
            if (!TextUtils.isEmpty(responseIterator.nextUrl)) {
                CommonParameter param = buildParams(responseIterator.nextUrl,
                        adRequest.adUnitId, "");
                AdRequest request = new AdRequest(param,
                        adRequest.adType, adRequest.adUnitId, contextRef.get(),
                        requestId, requestContext);
                this.adRequest = request;
                // If the context is gone, adRequest is still replaced but nothing is sent and no
                // error is delivered.
                final Context context = this.contextRef.get();
                if (context != null) {
                    String requestBody = "<no body>";
                    if (request.getBody() != null)
                        requestBody = new String(request.getBody());
                    VallaniaLog.log(VallaniaLog.AdLogEvent.REQUESTED, request.getUrl(), requestBody);
                    loading = true;
                    final RequestQueue campaignRequestQueue = Networking
                            .getCampaignRequestQueue();
                    this.adRequest = request;

                    campaignRequestQueue.add(request);
                }
                return;
            }
        }
        // Reached only when responseIterator exists, has no responses left and has no next URL; it
        // is delivered outside the lock with code 2.
        deliverError(new AdError(2));  //空单
    }

    /**
     * 向监听器分发加载错误
     * @param error 加载错误
     */
    public final void deliverError(VolleyError error) {
        // The whole dispatch is guarded, so an exception thrown by the listener is logged instead
        // of reaching the caller; with no listener the error is dropped.
        try {
            if (adLoadListener != null) {
                // An AdError passes through unchanged; a timeout becomes code 9 with
                // networkTimeMs; server, redirect and auth failures become code 8 with the status
                // code, or -1 without a networkResponse. For example, a ServerError with status
                // 503 gives "load failed server error status code 503", code 8.
                if(error instanceof AdError) {
                    adLoadListener.onErrorResponse(error);
                }else if(error instanceof TimeoutError) {
                    AdError adError = new AdError("load failed time out " + error.networkTimeMs, 9);
                    adLoadListener.onErrorResponse(adError);

                } else if(error instanceof ServerError) {
                    AdError adError = new AdError("load failed server error status code " +
                        (error.networkResponse != null ? error.networkResponse.statusCode : -1), 8);
                    adLoadListener.onErrorResponse(adError);
                } else if(error instanceof RedirectError) {
                    AdError adError = new AdError("load failed redirect error status code " +
                        (error.networkResponse != null ? error.networkResponse.statusCode : -1), 8);
                    adLoadListener.onErrorResponse(adError);
                } else if(error instanceof AuthFailureError) {
                    AdError adError = new AdError("load failed auth fail status code " +
                        (error.networkResponse != null ? error.networkResponse.statusCode : -1), 8);
                    adLoadListener.onErrorResponse(adError);
                } else {
                    // Any other error keeps its cause, and a null or empty message is replaced by
                    // a fixed text.
                    String msg = TextUtils.isEmpty(error.getMessage()) ? "deliver message empty" : error.getMessage();
                    adLoadListener.onErrorResponse(new AdError(msg, error.getCause()));
                }

            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                ErrorFormatter.format(" >> [AdLoader] deliverError failed ", e));
        }
    }

    /**
     * 请求参数
     * @param url 请求地址
     * @param adUnitId 广告单元id
     * @param adInfo 非空时作为 request_id 查询参数
     * @return 请求参数
     */
    public final CommonParameter buildParams(
        final String url,
        final String adUnitId,
        final String adInfo) {

        CommonParameter param = new CommonParameter(url);
        // Integer.valueOf throws NumberFormatException for a non-numeric unit id such as "abc";
        // from the constructor this propagates to the caller.
        param.addBody("pid", Integer.valueOf(adUnitId));
        param.addBody("refresh", 0);

        AppSettingManager appSettingManager = AppSettingHolder.instance;

        param.addBody("om_version", Omid.getVersion());
        // Each setting check is queued just before its value is read from the settings.
        ExecutorManager.execute(new AppSettingInitTask(appSettingManager, false, "adFlowVersion"),
                "AppSetting_checkUpdate");
        param.addBody("flow_v", appSettingManager.settings.flowVersion);

        ExecutorManager.execute(new AppSettingInitTask(appSettingManager, false, "ort"),
                "AppSetting_checkUpdate");
        param.addBody("ort", appSettingManager.settings.ort);

        param.addBody("adload_type", adLoadParams.value);
        ExecutorManager.execute(new AppSettingInitTask(appSettingManager, false, "appSettingTestIds"),
                "AppSetting_checkUpdate");
        // app_group_id
        String appGroupId = appSettingManager.settings.appGroupId;
        if (!TextUtils.isEmpty(appGroupId)) {
            param.addBody("app_group_id", appGroupId);
        }


        // The whole map goes into the body after the fixed keys, including sdk_request_id.
        if (extraParams != null) {
            param.addBody(extraParams);
        }

        // The bidding id is sent as a query parameter, not in the body.
        if (!TextUtils.isEmpty(adInfo)) {
            param.addQuery("request_id", adInfo);
        }

        return param;
    }
}
