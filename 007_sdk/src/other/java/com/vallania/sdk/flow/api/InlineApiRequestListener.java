/*
 * Receives the response to the inline install request sent by InlineInstallCheckCallback. A
 * response with a non-empty url is cached in the FlowContext with an expiry taken from the click
 * config, then written into the parent's params as clickInlineInstall, and then the original
 * resolved URL is passed on. A null or empty response, or a network error, goes to
 * InlineInstallResultListener.onError, which passes the resolved URL on without an inline install
 * URL. The callback is cast to InlineInstallResultListener, the kind InlineInstallCheckCallback
 * passes in.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.InlineRequestCallback;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.StringConcat;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.InlineResponse;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.context.FlowContext;

class InlineApiRequestListener implements DravivanRequest.Listener {
    public final InlineRequestCallback callback;

    public InlineApiRequestListener(InlineRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        InlineRequestCallback callback = this.callback;
        if (callback != null) {
            ((InlineInstallResultListener) callback).onError();
        }
    }

    @Override
    public final void onSuccessResponse(Object object) {
        InlineResponse responseModel = (InlineResponse) object;
        if (responseModel != null && !TextUtils.isEmpty(responseModel.url)) {
            // finishListener.parent gives access to the FlowContext, params and next callback of
            // the InlineInstallCheckCallback that sent the request.
            InlineInstallResultListener finishListener = (InlineInstallResultListener) this.callback;
            String inlineInstallUrl = responseModel.url;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringConcat.concat("resolveUrlAndCheckInline, onFinished, market, requestInline finished, url = ", inlineInstallUrl));
            FlowContext context = (FlowContext) finishListener.parent.contextRef.get();

            // cache the inline install url in the component context
            try {
                if (context == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"saveCacheInlineInstallUrl, context is null"});
                } else if (TextUtils.isEmpty(inlineInstallUrl)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"saveCacheInlineInstallUrl, url is null or empty"});
                } else {
                    long urlExpireTime = SettingsHolder.INSTANCE.getSettings().getClickConfig().urlCacheExpireTime;
                    // With a urlCacheExpireTime of zero or less nothing is cached, but the URL is
                    // still used for this click. For example, 60000 added to a clock of 1,000,000
                    // stores an expiry of 1,060,000, after which getCachedInlineInstallUrl ignores
                    // the entry.
                    if (urlExpireTime <= 0L) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"saveCacheInlineInstallUrl, urlFrom302ExpireSecond is less 0, do not cache url"});
                    } else {
                        long expiredTime = System.currentTimeMillis() + urlExpireTime;
                        context.put("click_inline_install_url", inlineInstallUrl);
                        context.put("click_inline_install_url_expire_time", Long.valueOf(expiredTime));
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheInlineInstallUrl, save success, url = " + inlineInstallUrl);
                    }
                }
            } catch (Throwable throwable) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("saveCacheInlineInstallUrl, Throwable = ", throwable));
            }

            // This runs even if caching failed. The params map is the one
            // ClickThroughResolvedCallback hands to UrlHandler, so the inline install URL reaches
            // the final click handling.
            finishListener.parent.params.put("clickInlineInstall", inlineInstallUrl);
            // The resolved URL, not the inline install URL, continues down the chain.
            finishListener.parent.callback.onFinished(finishListener.resolvedUrl);
        } else {
            ((InlineInstallResultListener) this.callback).onError();
        }
    }
}
