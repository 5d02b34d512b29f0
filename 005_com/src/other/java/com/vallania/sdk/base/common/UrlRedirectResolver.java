/*
 * Follows a URL's HTTP redirect chain on a background task, one request per hop with OkHttp's own
 * redirect following turned off, and stops on a check-mode match, a listed host, a non-redirect
 * reply, the hop limit or a timeout. resolveUrl builds a resolver and runs resolve on
 * TaskExecutor. resolve arms a main-thread timeout and calls followRedirects, which calls
 * getRedirectLocation for each hop. A non-empty result goes to the result callback, and a code
 * with the last URL goes to the listener through notifyResult. The worker thread and the timeout
 * share currentUrl, timedOut and resultCode through volatile fields.
 */
package com.vallania.sdk.base.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSetting;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.model.config.GlobalConfig;
import com.vallania.sdk.base.network.volley.NetworkTimeouts;
import okhttp3.OkHttpClient;
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.connection.Transmitter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class UrlRedirectResolver {
    /**
     * Set by resolveUrl after construction, and called only when followRedirects returns a
     * non-empty URL.
     */
    public UrlResolveCallback resultCallback;
    /**
     * Zero or negative means no timeout is armed.
     */
    public final long redirectTimeoutMs;
    /**
     * Counts requests, failed ones included; with 0 the loop never runs and the result is -2 with
     * null.
     */
    public final int maxRedirects;
    /**
     * Set on the main thread by the timeout runnable and read by the loop before each request and
     * by resolve before its final report.
     */
    public volatile boolean timedOut;
    // -2 failed, -1 timed out, 0..3 the reason the resolution stopped
    public volatile int resultCode;
    public volatile boolean callbackSent;
    /**
     * The last URL reached, which the timeout runnable reports from the main thread while the
     * worker may still be changing it.
     */
    public volatile String currentUrl;
    public final UrlResolveListener listener;
    /**
     * Becomes true only when a request answered 2xx, or 3xx with no Location.
     */
    public volatile boolean redirectFinished;
    public final Handler mainHandler;

    public UrlRedirectResolver(int maxRedirects, long redirectTimeoutMs, UrlResolveListener urlResolveListener) {
        this.redirectFinished = false;
        this.timedOut = false;
        this.callbackSent = false;
        this.currentUrl = null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listener = urlResolveListener;
        this.maxRedirects = maxRedirects;
        this.redirectTimeoutMs = redirectTimeoutMs;
    }

    /**
     * Returns at once; the work runs on TaskExecutor and results arrive through the callback and
     * the listener.
     */
    public static void resolveUrl(String url, int maxRedirects, long redirectTimeoutMs, UrlResolveListener urlResolveListener, UrlResolveCallback urlResolveCallback) {
        UrlRedirectResolver urlRedirectResolver = new UrlRedirectResolver(maxRedirects, redirectTimeoutMs, urlResolveListener);
        urlRedirectResolver.resultCallback = urlResolveCallback;
        TaskExecutor.execute(() -> {
            urlRedirectResolver.resolve(url);
        });
    }

    /**
     * A new client is built for each call, and redirects are off so the 3xx reply itself is seen.
     * Returns "" for 2xx and the raw Location header (possibly null) for 3xx, and throws for any
     * other code. Example: a 302 with Location "/next" returns "/next", and the caller makes it
     * absolute.
     */
    public static String getRedirectLocation(String url) throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.followSslRedirects = false;
        builder.followRedirects = false;
        NetworkTimeouts timeouts = AppSettingHolder.INSTANCE.settingResponse.getGlobalConfig().networkConfig.timeouts;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        builder.connectTimeout = Util.checkDuration(timeouts.connectTimeout, timeUnit);
        builder.readTimeout = Util.checkDuration(timeouts.readTimeout, timeUnit);
        builder.writeTimeout = Util.checkDuration(timeouts.writeTimeout, timeUnit);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient(builder);
        RealCall call = new RealCall(client, request);
        // The call is constructed directly, so its transmitter is attached here before execute.
        call.transmitter = new Transmitter(client, call);
        // try-with-resources closes the response on every path, including the throw.
        try (Response response = call.execute()) {
            int code = response.code;
            if (code >= 200 && code < 300) {
                return "";
            }
            if (code < 300 || code >= 400) {
                throw new Exception("HTTP Error: " + code);
            }
            return response.header("Location");
        }
    }

    public final void resolve(String url) {
        try {
            this.callbackSent = false;
            this.currentUrl = url;
            Runnable runnable = () -> {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], Redirect Timeout, current url = " + this.currentUrl);
                this.timedOut = true;
                this.resultCode = -1;
                notifyResult(this.currentUrl);
            };
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], start Task for resolving url, mRedirectTimeOut = " + this.redirectTimeoutMs + "  urlString = " + url);
            // Only a positive timeout is posted, so with 0 the resolution is bounded only by
            // maxRedirects and the network timeouts.
            if (this.redirectTimeoutMs > 0) {
                this.mainHandler.postDelayed(runnable, this.redirectTimeoutMs);
            }
            String resolved = followRedirects(url);
            // If the timeout already fired, removal does nothing; timedOut is then true and the
            // final report below is skipped.
            this.mainHandler.removeCallbacks(runnable);
            // Empty means failure or timeout, and in that case the result callback is not called.
            if (TextUtils.isEmpty(resolved)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], Task for resolving url failed"});
            } else {
                if (this.redirectFinished) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], redict finished"});
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], redict end early"});
                }
                UrlResolveCallback urlResolveCallback = this.resultCallback;
                if (urlResolveCallback != null) {
                    urlResolveCallback.onUrlResolved(resolved);
                }
            }
            // A timeout has already queued its own report with code -1, so a second one is not
            // sent.
            if (this.timedOut) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], Redirect Timeouted, return"});
            } else {
                notifyResult(this.currentUrl);
            }
        } catch (Exception e) {
            // Covers exceptions thrown by the callback as well as the steps above.
            notifyResult(this.currentUrl);
        }
    }

    public final String followRedirects(String url) {
        AppSetting appSetting = AppSettingHolder.INSTANCE;
        GlobalConfig config = appSetting.settingResponse.getGlobalConfig();
        // The default host list is written into the shared config the first time it is missing.
        if (config.blockedHosts == null) {
            config.blockedHosts = GlobalConfig.DEFAULT_HOSTS;
        }
        List<String> list = config.blockedHosts;
        // Mode 1 stops at the first URL matching OPEN_NATIVE_BROWSER (code 0); any other mode
        // stops at the first URL not matching it (code 1).
        boolean legacyCheck = appSetting.settingResponse.redirectCheckMode == 1;
        int i = 0;
        try {
            this.currentUrl = url;
            while (!TextUtils.isEmpty(this.currentUrl) && i < this.maxRedirects) {
                if (legacyCheck) {
                    if (UrlAction.OPEN_NATIVE_BROWSER.matches(Uri.parse(this.currentUrl))) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], old, http url, return");
                        this.resultCode = 0;
                        return this.currentUrl;
                    }
                } else if (!UrlAction.OPEN_NATIVE_BROWSER.matches(Uri.parse(this.currentUrl))) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], new, not http url, return");
                    this.resultCode = 1;
                    return this.currentUrl;
                }
                // A URL whose host is in the list is returned as-is with code 2, without a
                // request.
                if (list.contains(Uri.parse(this.currentUrl).getHost())) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], current url not need redict, return");
                    this.resultCode = 2;
                    return this.currentUrl;
                } else if (this.timedOut) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], timeout, stop continue redirect");
                    return null;
                } else {
                    try {
                        String redirectLocation = getRedirectLocation(this.currentUrl);
                        if (TextUtils.isEmpty(redirectLocation)) {
                            this.redirectFinished = true;
                            this.resultCode = 3;
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], redict finished, return current = " + this.currentUrl);
                            return this.currentUrl;
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], redict next, url = " + redirectLocation);
                        // Resolves a relative Location against the current URL. For example, "z"
                        // from a path "/x/y" gives "/x/z". If the current URL does not parse, the
                        // raw Location is used.
                        okhttp3.HttpUrl base = okhttp3.HttpUrl.parse(this.currentUrl);
                        okhttp3.HttpUrl absoluteUrl = base == null ? null : base.resolve(redirectLocation);
                        this.currentUrl = absoluteUrl != null ? absoluteUrl.toString() : redirectLocation;
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], Redirect step failed: " + e.getMessage());
                    }
                    i++;
                }
            }
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[UrlResolutionTask], request ex=", e2));
        }
        // Reached when the hop limit runs out or an outer exception occurs. For example, with
        // maxRedirects 3 and a chain of four redirects, three requests are made and the result is
        // -2 with null.
        this.resultCode = -2;
        return null;
    }

    /**
     * callbackSent is tested and set only on the main thread, so only the first posted report
     * reaches the listener. The result code is taken when the report is queued.
     */
    public final void notifyResult(String url) {
        // The code is taken when the report is queued, and a timeout overrides it to -1 even if
        // the worker set another code.
        final int code = this.timedOut ? -1 : this.resultCode;
        this.mainHandler.post(() -> {
            if (this.callbackSent) {
                return;
            }
            this.callbackSent = true;
            if (this.listener != null) {
                this.listener.onResolveFinished(code, url);
            }
        });
    }
}
