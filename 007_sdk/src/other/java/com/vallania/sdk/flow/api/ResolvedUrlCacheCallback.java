/*
 * Stores a resolved click-through URL in the FlowContext so that a later resolveUrlAndCheckInline
 * for the same source URL can reuse it without redirects. Nothing is stored when the context is
 * gone, the URL is empty, or urlCacheExpireTime is zero or less. Any Throwable is only logged.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.RedirectSuccessCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.flow.context.FlowContext;

import java.lang.ref.WeakReference;

class ResolvedUrlCacheCallback implements RedirectSuccessCallback {
    public final WeakReference contextRef;
    public final String clickUrl;
    public final ClickHandlerApiProvider provider;

    public ResolvedUrlCacheCallback(ClickHandlerApiProvider provider, WeakReference componentContextRef, String clickUrl) {
        this.provider = provider;
        this.contextRef = componentContextRef;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void onFinished(String resolvedUrl) {
        FlowContext context = (FlowContext)this.contextRef.get();
        // cache the resolved url for this click url
        Throwable throwable;
        try {
            if (context == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, context is null");
                return;
            }
            if (TextUtils.isEmpty(resolvedUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, url is null or empty");
                return;
            }

            long expiredTime;
            long urlExpireTime = SettingsHolder.INSTANCE.getSettings().getClickConfig().urlCacheExpireTime;
            if (urlExpireTime <= 0L) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, urlFrom302ExpireSecond is less 0, do not cache url");
                return;
            }

            // The expiry is an absolute time in milliseconds. For example, a urlCacheExpireTime of
            // 30000 at clock 2,000,000 gives 2,030,000, and a lookup after that treats the entry
            // as expired.
            expiredTime = System.currentTimeMillis() + urlExpireTime;

            // Both keys end with the original click URL and match the keys
            // resolveUrlAndCheckInline reads, so entries for different click URLs do not overwrite
            // each other.
            String urlKey = "click_through_final_url" + this.clickUrl;
            String expireTimeKey = "click_through_final_url_expire_time" + this.clickUrl;
            context.put(urlKey, resolvedUrl);
            context.put(expireTimeKey, Long.valueOf(expiredTime));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, save success, url = " + resolvedUrl);
            return;
        } catch (Throwable t) {
            throwable = t;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("saveCacheUrl, Throwable = ", throwable));
    }
}
