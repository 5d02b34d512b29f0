/*
 * Resolves a URL by following HTTP redirects on an IO thread, can then hand the last URL to a
 * webview-based RedirectLoader, and reports one RedirectResult to a callback on the main thread.
 * start() creates an instance and runs resolveUrl(), which arms a main-looper timeout and loops
 * requestLocation() in followRedirects(). The loop ends when a URL stops redirecting, a stop rule
 * in shouldRedirect() applies, or the redirect budget runs out. Results can come from the IO
 * thread, from the loader through setResult, or from onTimeout. Volatile fields are shared between
 * these threads, and notifyResult() lets only the first report reach the listener.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.NetworkConfig;
import com.vallania.sdk.base.network.HttpClientFactory;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlResolutionTask {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final int maxRedirects;
    public final long timeoutMillis;


    /**
     * Status for a last request that answered without a Location to follow; only this status lets
     * tryWebviewRedirect go on to a webview.
     */
    private static final int REDIRECT_RESULT_RESOLVED = 3;

    /**
     * Latest outcome, overwritten by followRedirects, shouldRedirect, onTimeout and setResult; the
     * value present when notifyResult is called is the one delivered.
     */
    public volatile RedirectResult redirectResult;

    public volatile String currentUrl;

    public volatile RedirectCallback listener;
    /**
     * Counts HTTP steps taken, failed ones included, and is not reset by resolveUrl;
     * tryWebviewRedirect uses it to cap the webview's remaining redirects.
     */
    public volatile int redirectCount;
    public volatile long startTimeMillis;

    /**
     * Cancel action returned by RedirectLoader while a webview redirect runs; callers take it and
     * clear the field before running it.
     */
    public volatile Runnable pendingCancel;
    public volatile Runnable timeoutRunnable;

    /**
     * Set by onTimeout on the main thread; the HTTP loop, the webview predicate and setResult
     * check it to stop further work.
     */
    public volatile boolean timedOut = false;
    /**
     * Set only inside the main-looper task posted by notifyResult, so the listener fires at most
     * once.
     */
    public volatile boolean completed = false;

    public UrlResolutionTask(int maxRedirects,
                              long timeoutMillis,
                              RedirectCallback listener) {
        this.currentUrl = null;
        this.listener = listener;
        this.maxRedirects = maxRedirects;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Starts to Resolve Url
     * @param srcUrlString the url to resolve
     * @param maxRedirects loop limit times
     * @param timeoutMillis redirect timeout
     * @param listener  redirect callback
     */
    public static void start(
            String srcUrlString,
            int maxRedirects,
            long timeoutMillis,
            RedirectCallback listener) {
        final UrlResolutionTask redirectingListener = new UrlResolutionTask(maxRedirects, timeoutMillis, listener);

        // Redirect requests block, so the whole resolution runs on an IO pool thread; the callback
        // is later posted to the main looper.
        ThreadPoolManager.executeIO(() -> redirectingListener.resolveUrl(srcUrlString));
    }

    public final void resolveUrl(String srcUrlString) {
        try {
            completed = false;
            currentUrl = srcUrlString;
            startTimeMillis = System.currentTimeMillis();
            pendingCancel = null;

            // Kept in a field so the same Runnable instance can later be removed from the handler;
            // removeCallbacks matches by instance.
            timeoutRunnable = this::onTimeout;
            VallaniaLog.log(CUSTOM, "[UrlResolutionTask], start Task for resolving url, mRedirectTimeOut = " + timeoutMillis + "  srcUrlString = " + srcUrlString);

            // A timeout of zero or less arms no timer, and tryWebviewRedirect then finds no
            // remaining time and skips the webview.
            if (timeoutMillis > 0) {
                mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
            }

            followRedirects(srcUrlString);

            // When the webview path starts, this thread stops here and the result arrives later
            // through setResult or onTimeout. Otherwise the timer is removed and the HTTP result
            // is reported, unless a timeout has already reported -1.
            if (!tryWebviewRedirect(srcUrlString, currentUrl)) {
                if (timeoutRunnable != null) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                }

                VallaniaLog.log(CUSTOM, "[UrlResolutionTask], redirect result = " + redirectResult);
                if(timedOut){
                    VallaniaLog.log(CUSTOM, "[UrlResolutionTask], Redirect Timeouted, return");
                    return;
                }
                notifyResult();
            }
        } catch (Exception e) {
            // On an unexpected error any started webview redirect is cancelled and whatever result
            // is held is reported.
            Runnable cancel = pendingCancel;
            pendingCancel = null;
            if(cancel != null){
                cancel.run();
            }
            notifyResult();
        }
    }

    /**
     * Walks the chain one request at a time, updating currentUrl. Example with maxRedirects 3: A
     * answers 302 to B and B answers 200, so redirectCount becomes 1 and the result is status 3
     * with B. If every answer were 3xx, the loop stops after three steps and status -2 holds the
     * fourth URL.
     */
    public final void followRedirects(String srcUrlString) {
        try {
            currentUrl = srcUrlString;
            while (!TextUtils.isEmpty(currentUrl)
                    && redirectCount < maxRedirects) {
                // shouldRedirect stores status 0, 1 or 2 before returning false, so an early
                // return here keeps that result.
                if (!shouldRedirect(currentUrl, false)) {
                    VallaniaLog.log(CUSTOM,
                            "[UrlResolutionTask], stop redirect, url=" + currentUrl);
                    return;
                }
                if (timedOut) {
                    VallaniaLog.log(CUSTOM,
                            "[UrlResolutionTask], timeout, stop continue redirect");
                    return;
                }
                try {
                    String locationUrl = requestLocation(currentUrl);
                    // A null or empty Location ends the chain, so a 2xx, or a 3xx without that
                    // header, counts as resolved.
                    if (TextUtils.isEmpty(locationUrl)) {
                        redirectResult = new RedirectResult( REDIRECT_RESULT_RESOLVED ,currentUrl);
                        VallaniaLog.log(CUSTOM, "[UrlResolutionTask], redict finished, return current = " + currentUrl);
                        return;
                    }
                    // A relative Location is resolved against the current URL.
                    okhttp3.HttpUrl base = okhttp3.HttpUrl.parse(currentUrl);
                    // When currentUrl cannot be parsed, or resolve() yields null, the raw Location
                    // value is followed as it is.
                    okhttp3.HttpUrl absoluteUrl = base == null ? null : base.resolve(locationUrl);
                    if (absoluteUrl != null) {
                        locationUrl = absoluteUrl.toString();
                    }
                    VallaniaLog.log(CUSTOM, "[UrlResolutionTask], redict next, url = " + locationUrl);
                    currentUrl = locationUrl;
                } catch (HttpRedirectException httpException) {
                    // A 4xx or 5xx drops the whole chain and reports the source URL with status
                    // -3. Other thrown statuses (below 200, or 600 and above) fall through and use
                    // up one step retrying the same URL.
                    if (httpException.statusCode >= 400 && httpException.statusCode < 600) {
                        VallaniaLog.log(CUSTOM, "[UrlResolutionTask], redirect http error(" + httpException.statusCode + "), fallback original url");
                        currentUrl = srcUrlString;
                        redirectResult = new RedirectResult(-3,srcUrlString);
                        return;
                    }
                } catch (Exception e) {
                    // Network or parsing failures also retry the same URL, each costing one step
                    // of the budget.
                    VallaniaLog.log(CUSTOM,"[UrlResolutionTask], Redirect step failed: " + e.getMessage());
                }
                redirectCount++;
            }
        } catch (Exception re) {
            VallaniaLog.log(CUSTOM, VideoLogFormatter.format("[UrlResolutionTask], request ex=", re));
        }
        // Reached when the loop condition fails (empty URL or budget used up) or an outer
        // exception is caught; early returns skip it.
        redirectResult = new RedirectResult(-2,currentUrl);
    }

    /**
     * Returns true only when a webview redirect was started, in which case the result is delivered
     * later through setResult or onTimeout.
     */
    public final boolean tryWebviewRedirect(String srcUrlString, String resolvedUrl) {
        if (TextUtils.isEmpty(resolvedUrl) || timedOut) {
            VallaniaLog.log(CUSTOM,
                    "[UrlResolutionTask], not need redirect with webview, resolvedUrl is empty or timeout");
            return false;
        }

        if (redirectResult == null || redirectResult.status != REDIRECT_RESULT_RESOLVED) {
            VallaniaLog.log(CUSTOM,
                    "[UrlResolutionTask], not need redirect with webview, current status is not 3, mRedirectResult = "
                            + redirectResult);
            return false;
        }

        if (SettingsHolder.INSTANCE.response.enableClickWebviewRedirect != 1) {
            VallaniaLog.log(CUSTOM,
                    "[UrlResolutionTask], not need redirect with webview, not enable webview redirect");
            return false;
        }

        // Example: a 5000 ms timeout with 1200 ms already spent leaves 3800 ms; with no timeout
        // configured the remaining time stays 0 and the webview is skipped.
        long remainingTimeout = 0;
        if (timeoutMillis > 0) {
            long elapsed = System.currentTimeMillis() - startTimeMillis;
            remainingTimeout = Math.max(0, timeoutMillis - elapsed);
        }

        if (remainingTimeout <= 0) {
            VallaniaLog.log(CUSTOM,"[UrlResolutionTask], remainingTimeout less than 0");
            return false;
        }

        // The webview gets what is left of the shared budget, for example 10 allowed minus 4 used
        // gives 6.
        int remainingRedirects = Math.max(0, maxRedirects - redirectCount);
        if (remainingRedirects <= 0) {
            VallaniaLog.log(CUSTOM,"[UrlResolutionTask], no remaining redirect times for webview");
            return false;
        }

        RedirectLoader redirectLoader = new RedirectLoader();

        // The predicate runs for URLs the loader reaches and returns true to stop. shouldRedirect
        // records status 0 to 2 with resolved set, and the field currentUrl is updated only when a
        // stop rule applies; the lambda parameter shadows it.
        pendingCancel = redirectLoader.startRedirect(srcUrlString, resolvedUrl, remainingRedirects, currentUrl -> {

            boolean shouldRedirect = shouldRedirect(currentUrl, true);
            VallaniaLog.log(CUSTOM, "[UrlResolutionTask], webview shouldStop, shouldRedirect = " + shouldRedirect);
            if (!shouldRedirect) {
                this.currentUrl = currentUrl;
                VallaniaLog.log(CUSTOM, "[UrlResolutionTask], webview shouldStop, can not redirect, stop");
                return true;
            }
            if (timedOut) {
                VallaniaLog.log(CUSTOM, "[UrlResolutionTask], webview shouldStop, timeout, stop");
                return true;
            }
            VallaniaLog.log(CUSTOM, "[UrlResolutionTask], webview continue redirect");
            return false;
        }, this::setResult);

        // A null handle is treated as not started, and resolveUrl then reports the HTTP result
        // itself.
        return pendingCancel != null;
    }

    /**
     * Returns false and records a status for an empty URL (0), a URL the native-browser action
     * won't handle (1), or a host in the no-redirect list (2). isRedirect is copied into resolved,
     * so webview-stage stops can be told apart.
     */
    public final boolean shouldRedirect(String url,boolean isRedirect) {
        if (TextUtils.isEmpty(url)) {
            VallaniaLog.log(CUSTOM,
                    "[UrlResolutionTask], shouldRedirect, current url is empty url, no need redirect");
            redirectResult = new RedirectResult( 0,url);
            redirectResult.resolved = isRedirect;
            return false;
        }
        Uri parsedUri = Uri.parse(url);
        if (!UrlAction.OPEN_NATIVE_BROWSER.shouldTryHandlingUrl(parsedUri)) {
            VallaniaLog.log(CUSTOM,
                    "[UrlResolutionTask], shouldRedirect, current url is deeplink url, no need redirect");
            redirectResult = new RedirectResult( 1,url);
            redirectResult.resolved = isRedirect;
            return false;
        }
        NetworkConfig config = SettingsHolder.INSTANCE.response.getGlobalConfig();
        if (config.notRedirectHosts == null) {
            // A missing host list in the shared config is filled with the defaults, so later calls
            // read the same list.
            config.notRedirectHosts = NetworkConfig.defaultNotRedirectHosts;
        }
        if (config.notRedirectHosts.contains(parsedUri.getHost())) {
            VallaniaLog.log(CUSTOM,
                    "[UrlResolutionTask], shouldRedirect, current url is market url, no need redirect");
            redirectResult = new RedirectResult( 2,url);
            redirectResult.resolved = isRedirect;
            return false;
        }
        VallaniaLog.log(CUSTOM,
                "[UrlResolutionTask], shouldRedirect, current url is need redirect, continue");
        return true;
    }

    /**
     * Runs on the main looper, where the completed check and set happen in order. The listener is
     * called at most once even if the timeout, loader and IO thread all notify. Clearing listener
     * drops the reference after delivery. The result is the one recorded when the report is queued.
     */
    public final void notifyResult() {
        final RedirectResult result = redirectResult;
        mainHandler.post(() -> {
            if(completed){
                return;
            }
            completed = true;
            RedirectCallback currentListener = listener;
            listener = null;
            if(currentListener!=null){
                currentListener.onRedirect(result);
            }
        });
    }


    /**
     * Loader callback that cancels the timer, then forwards the loader's result marked resolved,
     * or keeps the current redirectResult when given null. A result arriving after a timeout or a
     * completed report is dropped.
     */
    public final void setResult(RedirectResult result) {
        pendingCancel = null;

        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }

        if (timedOut || completed) {
            return;
        }
        if (result != null) {
            result.resolved = true;
            redirectResult = result;
        }
        VallaniaLog.log(CUSTOM, "[UrlResolutionTask], redirect result = " + redirectResult);
        notifyResult();

    }

    /**
     * Runs on the main looper when the timer fires. It records -1 with the URL reached so far,
     * stops any webview redirect and reports; the IO loop and webview predicate then see timedOut
     * and stop.
     */
    public final void onTimeout() {
        VallaniaLog.log(CUSTOM, "[UrlResolutionTask], Redirect Timeout, current url = " + currentUrl);
        redirectResult = new RedirectResult( -1,currentUrl);
        timedOut = true;
        Runnable cancel = pendingCancel;
        pendingCancel = null;

        if (cancel != null) {
            cancel.run();
        }

        notifyResult();
    }

    // Returns "" for a 2xx response, the Location header for a 3xx response, and throws for any other status.
    public static String requestLocation(String srcUrlString) throws IOException {
        // Both branches keep the same return contract: HttpURLConnection when the setting is 1,
        // otherwise a copy of the shared OkHttp client with per-call timeouts.
        if (SettingsHolder.INSTANCE.response.useHttpUrlConnection == 1) {
            TimeoutConfig timeouts = SettingsHolder.INSTANCE.response.getGlobalConfig().getTimeouts().otherApi;
            HttpURLConnection urlConnection = null;
            try {
                final URL srcUrl = new URL(srcUrlString);
                urlConnection = (HttpURLConnection) srcUrl.openConnection();
                // Automatic following is off, so each hop's own 3xx status and Location header
                // reach this code.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setConnectTimeout((int) timeouts.connectTimeout);
                urlConnection.setReadTimeout((int) timeouts.readTimeout);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", MetadataHolder.adEnv.deviceInfo.userAgent);
                int statusCode = urlConnection.getResponseCode();
                if (statusCode >= 200 && statusCode < 300) {
                    return "";
                } else if (statusCode >= 300 && statusCode < 400) {
                    return urlConnection.getHeaderField("Location");
                } else {
                    throw new HttpRedirectException(statusCode);
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else {
            final Request request = new Request.Builder().url(srcUrlString).build();
            final TimeoutConfig timeouts = SettingsHolder.INSTANCE.response.getGlobalConfig().getTimeouts().otherApi;

            // Connect, read and write timeouts come from the settings' otherApi values, in
            // milliseconds.
            OkHttpClient.Builder clientBuilder = HttpClientFactory.httpClient.newBuilder();
            clientBuilder.connectTimeout(timeouts.connectTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(timeouts.readTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(timeouts.writeTimeout, java.util.concurrent.TimeUnit.MILLISECONDS);
            Response response = clientBuilder.build().newCall(request).execute();
            try {
                int statusCode = response.code();
                if (statusCode >= 200 && statusCode < 300) {
                    return "";
                } else if (statusCode >= 300 && statusCode < 400) {
                    return response.header("Location");
                } else {
                    throw new HttpRedirectException(statusCode);
                }
            } finally {
                // The response is closed on every path, including the throw, to release its
                // connection.
                response.close();
            }
        }
    }


}
