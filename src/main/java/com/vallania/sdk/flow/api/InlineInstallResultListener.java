/*
 * Receives the answer to an inline-install request made while checking a resolved click URL, then
 * resumes the flow by passing the original clickUrl to the owner's callback. On a result it caches
 * the returned URL in the component context with an expiry, in the single slot
 * getCachedInlineInstallUrl reads, and records it in the owner's params as "clickInlineInstall";
 * on failure it only resumes.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.ResultListener;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.flow.context.ComponentContext;

class InlineInstallResultListener implements ResultListener {
    public final InlineInstallCheckCallback owner;
    public final String clickUrl;
    public InlineInstallResultListener(InlineInstallCheckCallback owner, String clickUrl) {
        this.owner = owner;
        this.clickUrl = clickUrl;
    }
    @Override
    public final void onResult(String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("resolveUrlAndCheckInline, onFinished, market, requestInline finished, url = ", url));
        // The owner holds the component context weakly; if it is gone, caching is skipped but the
        // flow still resumes.
        ComponentContext flowContext = (ComponentContext) owner.contextRef.get();
        try {
            if (flowContext == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheInlineInstallUrl, context is null");
            } else if (TextUtils.isEmpty(url)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheInlineInstallUrl, url is null or empty");
            } else {
                // The expiry is urlFrom302Expire added to the current time, the same rule
                // saveCacheUrl uses.
                long urlFrom302Expire = SettingsHolder.settingsManager.response.getGlobalConfig().getClickApiConfig().urlFrom302Expire;
                if (urlFrom302Expire <= 0L) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheInlineInstallUrl, urlFrom302ExpireSecond is less 0, do not cache url");
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    long expiredTime = currentTimeMillis + urlFrom302Expire;
                    flowContext.put("click_inline_install_url", url);
                    flowContext.put("click_inline_install_url_expire_time", Long.valueOf(expiredTime));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheInlineInstallUrl, save success, url = " + url);
                }
            }
        }
        catch (Throwable expiredTime) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("saveCacheInlineInstallUrl, Throwable = ", expiredTime));
        }
        // Set even when caching was skipped, including for an empty url, so the params carried on
        // with the resumed flow hold this answer.
        owner.params.put("clickInlineInstall", url);
        // clickUrl, not the inline-install url, is what continues through resolution.
        owner.callback.onResolved(clickUrl);
    }

    @Override
    public final void onFailed() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, market, requestInline onError");
        UrlResolveCallback cb = owner.callback;
        if (cb != null) {
            cb.onResolved(clickUrl);
        }
    }
}
