/*
 * Sits between redirect resolution and the final click handler. Given the resolved URL, it either
 * forwards it unchanged or, for store links when the global inlineFollowClick setting is 1, first
 * asks a server for an inline install URL. The request carries the target package from params, the
 * app's own package and the resolved URL, and is queued on the settings request queue. Its
 * response goes to InlineApiRequestListener and InlineInstallResultListener, and both end by
 * calling the same next callback with the resolved URL.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.RedirectSuccessCallback;
import com.vallania.sdk.base.common.StringConcat;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.ParamRequest;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.InlineRequest;
import com.vallania.sdk.base.network.Networking;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class InlineInstallCheckCallback implements RedirectSuccessCallback {
    public final WeakReference contextRef;
    public final RedirectSuccessCallback callback;
    public final HashMap params;
    public final ClickHandlerApiProvider provider;

    public InlineInstallCheckCallback(ClickHandlerApiProvider provider, WeakReference componentContextRef, RedirectSuccessCallback callback, HashMap params) {
        this.provider = provider;
        this.contextRef = componentContextRef;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public final void onFinished(String resolvedUrl) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringConcat.concat("resolveUrlAndCheckInline, onFinished, resolvedUrl = ", resolvedUrl));
        // When the FlowContext is gone, the inline step is skipped and the URL passes straight on.
        if (this.contextRef.get() == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, ComponentContext is null, skip inline");
            this.callback.onFinished(resolvedUrl);
            return;
        }
        if (!TextUtils.isEmpty(resolvedUrl)) {
            Uri uri = Uri.parse(resolvedUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A store link matches in any of these ways, all case-insensitive: by host
            // play.google.com or market.android.com, by the market scheme, or as a scheme-less
            // string starting with either host. For example, a URL with scheme market matches
            // whatever its host.
            boolean isPlayStore = "play.google.com".equalsIgnoreCase(host) || "market.android.com".equalsIgnoreCase(host)
                    || "market".equalsIgnoreCase(scheme) || uri.toString().toLowerCase().startsWith("play.google.com/")
                    || uri.toString().toLowerCase().startsWith("market.android.com/");
            // request an inline install url only for store links when the setting asks for it
            if (isPlayStore && SettingsHolder.INSTANCE.globalConfig.inlineFollowClick == 1) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, market, requestInline start");
                InlineInstallResultListener finishListener = new InlineInstallResultListener(this, resolvedUrl);
                Context context = AppContextHolder.getInstance().getContext();
                String bundleId = "";
                if (this.params.get("inline_install_package") instanceof String) {
                    bundleId = (String) this.params.get("inline_install_package");
                }
                // Without a bundle id or an application context no request is sent, and onError
                // forwards the resolved URL unchanged.
                if (!TextUtils.isEmpty(bundleId) && context != null) {
                    ParamRequest request = new ParamRequest(CommonConstants.getInlineUrl());
                    request.addBody("target_package", bundleId);
                    request.addBody("caller_package", context.getApplicationContext().getPackageName());
                    request.addBody("click_through", resolvedUrl);
                    InlineRequest inlineRequest = new InlineRequest(context, request, new InlineApiRequestListener(finishListener));
                    Networking.getSettingRequestQueue().add(inlineRequest);
                    // Returns without calling the next callback. The request listener calls it
                    // later, on success or on error.
                    return;
                }
                finishListener.onError();
                return;
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, not market");
        this.callback.onFinished(resolvedUrl);
    }
}
