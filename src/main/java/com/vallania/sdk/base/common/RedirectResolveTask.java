/*
 * Follows HTTP redirects for a URL on a background thread, then hands the final URL to the
 * callback's handler on the main thread. resolveUrl starts the task, and doInBackground calls
 * resolveLocation one hop at a time until a stop rule matches, the pass limit is hit or a hop
 * gives no further URL. A timeout task is posted on the main looper when the loop starts and
 * removed in onPostExecute and onCancelled. onPostExecute opens the result, or falls back to
 * onCancelled, which opens the last URL reached or reports failure.
 */
package com.vallania.sdk.base.common;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.StringUtil;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.config.AdFlowConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RedirectResolveTask extends AsyncTask<String, Void, String> {

    public static void resolveUrl(
            final String url,
            final int maxRedirectCount,
            final long timeOutMillis,
            final UrlResolveCallback callback) {
        final RedirectResolveTask task = new RedirectResolveTask(maxRedirectCount, timeOutMillis, callback);
        try {
            // If starting the task throws, the exception goes to the callback's onResolveFailed
            // instead of propagating.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            callback.onResolveFailed("Failed to resolve url", e);
        }
    }

    public final UrlResolveCallback callback;
    public final int maxRedirects;
    public final long timeoutMillis;

    public boolean timedOut = false;
    /**
     * Holds the latest hop reached; onCancelled opens it when it is non-empty.
     */
    public String currentUrl = null;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public RedirectResolveTask(int maxRedirectCount, long timeOutMillis, UrlResolveCallback callback) {
        this.callback = callback;
        this.maxRedirects = maxRedirectCount;
        this.timeoutMillis = timeOutMillis;
    }

    @Override
    public final void onCancelled() {
        super.onCancelled();
        handler.removeCallbacksAndMessages(null);

        // With no URL reached, failure is reported. Otherwise the last URL reached is opened,
        // which is the input URL when no hop succeeded.
        if (TextUtils.isEmpty(currentUrl)) {
            callback.onResolveFailed("Task for resolving url was cancelled", null);
        } else {
            callback.handler.redirecting = false;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url, success");
            callback.handler.openUrlWithActions(callback.context, currentUrl);
        }
    }

    @Override
    public final String doInBackground(String... urls) {
        if (urls == null || urls.length == 0) {
            return null;
        }

        String result = null;

        long beginning2 = System.currentTimeMillis();
        List<String> notRedirectHostList = AdFlowConfig.getInstance().getNotRedirectHost();
        // Counts loop passes, failed hops included, so a URL that keeps failing is retried until
        // maxRedirects passes are used up.
        int curRedirect = 0;
        try {
            currentUrl = urls[0];
            timedOut = false;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new RedirectTimeoutTask(this), timeoutMillis);
            for (; ; curRedirect++) {
                // An empty currentUrl means the last hop answered 2xx; a null one means a 3xx with
                // no Location. In both cases result already holds the previous URL. For example,
                // if A redirects to B and B answers 200: pass 0 sets result A and currentUrl B,
                // pass 1 sets result B and currentUrl "", and pass 2 stops with B. With
                // maxRedirects 0 no pass runs and result stays null.
                if (TextUtils.isEmpty(currentUrl) || curRedirect >= maxRedirects) {
                    break;
                }

                // The stop checks run in order: not handled by the in-app browser, handled by the
                // native browser, timed out, then a host on the configured no-redirect list. Each
                // one keeps the current URL as the result.
                if (!UrlAction.OPEN_IN_APP_BROWSER.canHandle(Uri.parse(currentUrl))) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,  can not handle by OPEN_IN_APP_BROWSER");
                    result = currentUrl;
                    break;
                }
                if (UrlAction.OPEN_NATIVE_BROWSER.canHandle(Uri.parse(currentUrl))) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,  can handle by OPEN_NATIVE_BROWSER");
                    result = currentUrl;
                    break;
                }

                if (timedOut) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,     timeouted, return");
                    result = currentUrl;
                    break;
                }
                String host = Uri.parse(currentUrl).getHost();
                if (notRedirectHostList.contains(host)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finished,  host is no redirect, " + host);
                    result = currentUrl;
                    break;
                }
                // result is set before the hop, so if the hop throws or ends the chain, the last
                // good URL remains.
                result = currentUrl;
                try {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, hashCode() + "  Redirect start, index = " + curRedirect);
                    currentUrl = resolveLocation(currentUrl);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect success, previousUrl=" + result + ", locationUrl=" + currentUrl);
                } catch (Exception e) {
                    // A failed hop leaves currentUrl unchanged, so the next pass retries the same
                    // URL.
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect failed, retry, e = " + e);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "request ex=" + e);
            // A null result makes onPostExecute fall back to onCancelled.
            result = null;
        } finally {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Redirect finally, redirectCount = " + curRedirect);
        }
        return result;
    }

    @Override
    public final void onPostExecute(String resolvedUrl) {
        super.onPostExecute(resolvedUrl);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("Resolved success, resolvedUrl=", resolvedUrl));

        handler.removeCallbacksAndMessages(null);
        // After a timeout, nothing is opened here.
        if (timedOut) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"Resolved success, but task is timeout"});
        } else if (isCancelled() || resolvedUrl == null) {
            // Cancellation or a null result goes through onCancelled, which still opens currentUrl
            // when it is non-empty.
            onCancelled();
        } else {
            callback.handler.redirecting = false;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url, success");
            callback.handler.openUrlWithActions(callback.context, resolvedUrl);
        }
    }

    /**
     * Makes one request with OkHttp's redirect following turned off, so each Location is seen. A
     * 2xx returns "". A 3xx returns the Location resolved against the request URL, so "/b" becomes
     * absolute, or null when the header is absent. Any other code throws.
     */
    public static String resolveLocation(final String url) throws Exception {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        builder.followSslRedirects(false);
        builder.followRedirects(false);

        com.vallania.sdk.base.network.volley.TimeoutConfig ot = AdFlowConfig.getInstance().getOtherRequestTimeOut();
        // When no timeouts are configured, OkHttp's defaults apply.
        if (ot != null) {
            builder.connectTimeout(ot.connectTimeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(ot.readTimeout, TimeUnit.MILLISECONDS);
            builder.writeTimeout(ot.writeTimeout, TimeUnit.MILLISECONDS);
        }
        okhttp3.Request req = new okhttp3.Request.Builder().url(url).build();
        try {
            okhttp3.Call call = builder.build().newCall(req);
            try (okhttp3.Response response = call.execute()) {
                int code = response.code();

                if (code >= 200 && code < 300) {
                    return "";
                }
                if (code >= 300 && code < 400) {
                    String location = response.header("Location");
                    if (location != null) {
                        okhttp3.HttpUrl resolvedLocation = response.request().url().resolve(location);
                        if (resolvedLocation != null) {
                            location = resolvedLocation.toString();
                        }
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Resolved success, location url = " + location);
                    return location;
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Resolved error, code = " + code);
                throw new Exception("Resolved url error, responseCode = " + response + "  url = " + url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtil.concat("Resolved error, e = ", e));
            throw e;
        }
    }

}
