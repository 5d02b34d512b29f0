/*
 * Follows HTTP redirects for a URL on a background executor, one request per hop with automatic
 * redirects turned off, and hands the final URL to the listener's UrlNavigator on the main thread.
 * resolve() starts the task, and doInBackground walks the chain through requestLocation until a
 * stop rule hits. onPostExecute and onCancelled then clear the main-thread timeout and pass on
 * either the result or the last reached URL. The timedOut and currentUrl fields are the state
 * shared between the background loop and the main-thread callbacks.
 */
package com.vallania.sdk.base.common;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.model.config.SettingsConfig;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 跳链 异步请求，最大跳转次数可自定义
 * 普通跳转请求，处理 3xx 跳转响应
 */
public final class UrlRedirectResolveTask extends AsyncTask<String, Void, String> {
    public final UrlHandler listener;
    /**
     * A value of zero or less makes doInBackground return null at once, and the completion path
     * then hands the non-empty original URL to the navigator through onCancelled.
     */
    public final int maxRedirects;
    public final long timeoutMillis;
    /**
     * Main-thread handler used only for the timeout; each run and each completion path removes all
     * of its pending callbacks.
     */
    public final Handler mainHandler;
    public boolean timedOut = false;
    /**
     * Latest URL reached in the chain; it becomes an empty string after a 2xx hop, and onCancelled
     * falls back to it.
     */
    public String currentUrl = null;

    public static void resolve(String url, int maxRedirects, long timeoutMillis, UrlHandler listener) {
        UrlRedirectResolveTask task = new UrlRedirectResolveTask(maxRedirects, timeoutMillis, listener);

        try {
            // Prefers the SDK work pool and uses AsyncTask's shared pool while that field is null;
            // a scheduling failure goes straight to the listener instead of through the task
            // callbacks.
            ThreadPoolExecutor workExecutor = ExecutorManager.workExecutor;
            Executor executor = workExecutor;
            if (workExecutor == null) {
                executor = AsyncTask.THREAD_POOL_EXECUTOR;
            }
            task.executeOnExecutor(executor, new String[]{url});
        } catch (Exception e) {
            listener.onResolveFailed("Failed to resolve url", e);
        }

    }

    public UrlRedirectResolveTask(int maxRedirects, long timeoutMillis, UrlHandler listener) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.maxRedirects = maxRedirects;
        this.timeoutMillis = timeoutMillis;
    }


    /**
     * Returns the last requested URL when the chain ends on an empty location or the hop limit, or
     * the current URL when it stops on a native-browser URL, a timeout or a no-redirect host.
     * Example: A answers 302 to B and B answers 200, so A and B are requested, currentUrl becomes
     * empty and B is returned. With maxRedirects 2 and A to B to C, the limit stops after two
     * requests and returns B.
     */
    public final String doInBackground(String[] input) {
        String locationUrl = null;
        if (input == null || input.length == 0) {
            return null;
        }

        long startMsec = System.currentTimeMillis();
        AppSettingManager appSettingManager = AppSettingHolder.INSTANCE;
        SettingsConfig settingsConfig = appSettingManager.settings.getConfig();
        // A missing list is replaced with the defaults inside the shared settings object itself,
        // so later readers see the defaults too.
        if (settingsConfig.notRedirectHost == null) {
            settingsConfig.notRedirectHost = SettingsConfig.DEFAULT_NOT_REDIRECT_HOSTS;
        }
        List<String> notRedirectHost = settingsConfig.notRedirectHost;

        int redirectCount = 0;
        try {
            String previousUrl;
            currentUrl = input[0];
            timedOut = false;
            mainHandler.removeCallbacksAndMessages((Object) null);
            mainHandler.postDelayed(new TimeoutRunnable(this), timeoutMillis);

            do {
                if (TextUtils.isEmpty(currentUrl)) {
                    break;
                }
                if (redirectCount >= maxRedirects) {
                    break;
                }

                if (RedirectTarget.OPEN_NATIVE_BROWSER.canHandle(Uri.parse(currentUrl))) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,  can handle by OPEN_NATIVE_BROWSER");
                    locationUrl = currentUrl;
                    break;
                }
                if (timedOut) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,     timeouted, return");
                    locationUrl = currentUrl;
                    break;
                }
                String host = Uri.parse(currentUrl).getHost();
                if (notRedirectHost.contains(host)) {
                    locationUrl = currentUrl;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,  host is no redirect, " + host);
                    break;
                }
                previousUrl = currentUrl;
                try {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, this.hashCode() + "  Redirect start, index = " + redirectCount + "");
                    currentUrl = requestLocation(currentUrl);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect success, previousUrl=" + previousUrl + ", locationUrl=" + currentUrl);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect failed, retry, e = " + e);
                }

                ++redirectCount;
                locationUrl = previousUrl;
            } while (true);

            return locationUrl;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "request ex=" + e);
            locationUrl = null;
        } finally {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finally, redirectCount = " + redirectCount);
        }

        return locationUrl;
    }

    public static String requestLocation(String urlString) throws Exception {
        // A new client is built for every hop with both redirect kinds turned off, so 3xx
        // responses come back here; the timeouts are read in milliseconds from the network
        // settings.
        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
        clientBuilder.followSslRedirects(false);
        clientBuilder.followRedirects(false);
        AppSettingManager appSettingManager = AppSettingHolder.INSTANCE;
        SettingsConfig settings = appSettingManager.settings.getConfig();
        com.vallania.sdk.base.network.volley.TimeoutConfig timeouts = settings.network.timeouts;
        clientBuilder.connectTimeout(timeouts.connectTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeouts.readTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(timeouts.writeTimeout, TimeUnit.MILLISECONDS);
        okhttp3.Request request = new okhttp3.Request.Builder().url(urlString).build();

        try {
            okhttp3.Call call = clientBuilder.build().newCall(request);
            try (okhttp3.Response resp = call.execute()) {
                int code = resp.code();
                // The empty string ends the loop in doInBackground, which then keeps the URL that
                // answered 2xx.
                if (code >= 200 && code < 300) {
                    return "";
                } else if (code >= 300 && code < 400) {
                    String locationUrl = resp.header("Location");
                    if (!TextUtils.isEmpty(locationUrl)) {
                        // A relative Location such as a bare path is resolved against the request
                        // URL; an unresolvable value is kept as sent, and a missing header returns
                        // null, which also ends the loop.
                        okhttp3.HttpUrl absoluteUrl = resp.request().url().resolve(locationUrl);
                        if (absoluteUrl != null) {
                            locationUrl = absoluteUrl.toString();
                        }
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Resolved success, location url = " + locationUrl);
                    return locationUrl;
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Resolved error, code = " + code);
                    // Any other status is thrown so that doInBackground logs it and retries the
                    // same URL.
                    throw new Exception("Resolved url error, responseCode = " + resp + "  url = " + urlString);

                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Resolved error, e = " + e);
            throw e;
        }
    }

    @Override
    public final void onPostExecute(String resolvedUrl) {
        super.onPostExecute(resolvedUrl);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Resolved success, resolvedUrl=" + resolvedUrl);

        mainHandler.removeCallbacksAndMessages((Object) null);
        // Once the timeout has fired, the result is only logged and nothing is handed on from
        // here.
        if (timedOut) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"Resolved success, but task is timeout"});
        } else if (isCancelled() || resolvedUrl == null) {
            onCancelled();
        } else {
            this.listener.navigator.resolving = false;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url, success");
            UrlNavigator navigator = this.listener.navigator;
            navigator.handleResolvedUrl(this.listener.context, resolvedUrl, navigator.callback);
        }

    }

    @Override
    public final void onCancelled() {
        super.onCancelled();
        mainHandler.removeCallbacksAndMessages((Object) null);
        // A null or empty current URL gives the listener a failure; otherwise that URL is handed
        // to the navigator as the result, with the resolving flag cleared first.
        if (TextUtils.isEmpty(currentUrl)) {
            listener.onResolveFailed("Task for resolving url was cancelled", null);
        } else {
            listener.navigator.resolving = false;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url, success");
            UrlNavigator navigator = listener.navigator;
            navigator.handleResolvedUrl(listener.context, currentUrl, navigator.callback);
        }
    }
}
