/*
 * Sits between redirect resolution and the next UrlResolveCallback in the click flow. For a store
 * URL with params enabling inline install, it finds the target package and asks the inline API for
 * a URL, and InlineInstallResultListener carries that outcome on. Any other URL goes straight to
 * the next callback. The ComponentContext is only checked for presence. Every other input comes
 * from the shared params map and global settings.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.HostCallbackForwarder;
import com.vallania.sdk.base.network.HostCallbackWrapper;
import com.vallania.sdk.base.network.InlineApiHelper;
import com.vallania.sdk.base.network.InlineRequest;
import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.host.HostFailoverExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * After redirect resolution, a market URL with inline install turned on first requests an
 * inline-install URL. Any other URL is passed straight on.
 */
class InlineInstallCheckCallback implements UrlResolveCallback {
    /**
     * Held weakly, so this callback does not keep the ComponentContext alive.
     */
    public final WeakReference contextRef;
    /**
     * The next step, called directly whenever no inline request is made.
     */
    public final UrlResolveCallback callback;
    public final HashMap params;
    public InlineInstallCheckCallback(ClickHandlerApiProvider provider, WeakReference contextRef, UrlResolveCallback callback, HashMap params) {
        this.contextRef = contextRef;
        this.callback = callback;
        this.params = params;
    }
    @Override
    public final void onResolved(String resolvedUrl) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("resolveUrlAndCheckInline, onFinished, resolvedUrl = ", resolvedUrl));
        // Without the ComponentContext the inline check is skipped.
        if (contextRef.get() == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, ComponentContext is null, skip inline");
            callback.onResolved(resolvedUrl);
            return;
        }
        boolean isMarket = false;
        boolean hasinlineSwitch = false;
        // A null or empty URL is never treated as a market URL, so it goes straight to the next
        // callback.
        if (!TextUtils.isEmpty(resolvedUrl)) {
            Uri uri = Uri.parse(resolvedUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if ("play.google.com".equalsIgnoreCase(host) || "market.android.com".equalsIgnoreCase(host) || "market".equalsIgnoreCase(scheme)
                    || uri.toString().toLowerCase().startsWith("play.google.com/") || uri.toString().toLowerCase().startsWith("market.android.com/")) {
                isMarket = true;
            }
        }

        // The switch is on only when params holds Boolean true. A missing or non-Boolean value
        // leaves it off.
        Object objinlineswitch = params.get("enableClickInlineInstall");
        if (objinlineswitch instanceof Boolean) {
            hasinlineSwitch = (boolean) objinlineswitch;
        }

        if (isMarket && hasinlineSwitch) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, market, requestInline start");

            // Created before the package lookup, so every failure path below reports through the
            // same listener's onFailed.
            InlineInstallResultListener inlineCallback = new InlineInstallResultListener(this, resolvedUrl);
            String targetPackage = "";
            // The package comes from the ad's bundle if present, otherwise from the "id" parameter
            // of the resolved URL.
            Object obj = params.get("inline_install_package");
            if (obj instanceof String) {
                targetPackage = (String) obj;
            }
            if (TextUtils.isEmpty(targetPackage)) {
                targetPackage = ClickHandlerApiProvider.extractTargetPackageFromMarketUrl(resolvedUrl);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("requestInlineApi, targetPackage missing, extracted from url = ", targetPackage));
            }
            Context applicationContext = AppContextHolder.getInstance().getContext();
            // Without a package or an application context, the flow continues as if the inline
            // request had failed.
            if (TextUtils.isEmpty((CharSequence) targetPackage) || applicationContext == null) {
                inlineCallback.onFailed();
                return;
            }
            // The host app's own package name is sent as the source package.
            String sourcePackage = applicationContext.getApplicationContext().getPackageName();
            String clkUrl = resolvedUrl;
            AppSettingManager settingsManager = SettingsHolder.settingsManager;
            // These settings reads happen before the try. An exception from them propagates out of
            // onResolved instead of reaching onFailed.
            boolean isConsentOn = settingsManager.isConsentOn();
            TimeoutConfig timeoutConfig = TimeoutConfig.fromSettings(settingsManager.response.getGlobalConfig().getTimeouts().otherApi);
            try {
                // Only the failover branch uses this request object. The single-host branch passes
                // the same values directly.
                InlineRequest inlineRequest = new InlineRequest(applicationContext, targetPackage, sourcePackage, clkUrl, isConsentOn, timeoutConfig);
                // Both branches deliver to inlineCallback through this wrapper. The single-host
                // branch also wraps it in a HostCallbackForwarder.
                HostCallbackWrapper callback = new HostCallbackWrapper(inlineCallback);
                // With domain switching closed, the fixed inline URL is called once; with it open,
                // the request fails over across hosts on this path.
                if (!settingsManager.isDomainSwitchOpen()) {
                    InlineApiHelper.requestOnce(applicationContext, CommonConstants.getInlineUrl(), targetPackage, sourcePackage, clkUrl, isConsentOn, timeoutConfig, new HostCallbackForwarder(callback));
                } else {
                    HostFailoverExecutor.executeWithFailover("/googleInlineUrl", inlineRequest, callback);
                }
                // The result arrives later through inlineCallback. The failure call below runs
                // only if setting up the request throws.
                return;
            } catch (Throwable throwable) {
                // A throw while building or sending the request is logged and falls through to
                // onFailed, so the click flow still continues.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "InlineApiHelper request MainHost failed", throwable);
            }
            inlineCallback.onFailed();
        } else {
            // Non-market URLs, and market URLs with the switch off, skip the inline request
            // entirely.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, not market");
            callback.onResolved(resolvedUrl);
        }
    }
}
