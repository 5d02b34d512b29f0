/*
 * Follows an ad click URL through HTTP redirects on a background thread and reports the final URL
 * and a result code once, on the main thread. The static resolve call builds a resolver and hands
 * runTask to TaskExecutor; runTask arms an optional timeout on the main Handler and walks hops
 * with resolveRedirects. Each hop comes from getRedirectLocation, which uses HttpURLConnection or
 * OkHttp depending on a remote switch. The volatile fields are shared between the worker thread,
 * the timeout runnable and the posted callback, and the completed flag lets only the first result
 * through.
 */
package com.vallania.sdk.base.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.DeviceNetworkState;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.RemoteConfig;
import com.vallania.sdk.base.network.volley.TimeoutConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class UrlRedirectResolver {
   /**
    * Bound to the main looper, so both the timeout and the failure callback run on the UI thread.
    */
   public final Handler mainHandler;
   /**
    * Cleared after its single delivery in notifyResult; a null callback makes that delivery a
    * no-op.
    */
   public volatile RedirectFailureCallback callback;
   public volatile RedirectSuccessCallback successCallback;
   /**
    * Set only when a hop answered 2xx, meaning the chain reached a page instead of stopping on a
    * scheme or host rule.
    */
   public volatile boolean redirectFinished = false;
   /**
    * Written by the timeout runnable and read by the redirect loop between hops, so a timeout
    * stops further requests at the next iteration.
    */
   public volatile boolean timedOut = false;
   public volatile boolean completed = false;
   public final int maxRedirects;
   public final long redirectTimeout;
   /**
    * Holds the latest hop; notifyResult reports this value rather than the string resolveRedirects
    * returns.
    */
   public volatile String currentUrl = null;
   /**
    * 0 legacy http(s) stop, 1 non-http(s) stop, 2 excluded host, 3 reached a 2xx page, -1 timeout,
    * -2 failure or hop limit reached.
    */
   public volatile int resultCode;

   public UrlRedirectResolver(int maxRedirects, long redirectTimeout, RedirectFailureCallback callback) {
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.callback = callback;
      this.maxRedirects = maxRedirects;
      this.redirectTimeout = redirectTimeout;
   }

   public static void resolve(String urlString, int maxRedirects, long redirectTimeout, RedirectFailureCallback callback, RedirectSuccessCallback successCallback) {
      final UrlRedirectResolver
              resolver = new UrlRedirectResolver(maxRedirects, redirectTimeout, callback);
      resolver.successCallback = successCallback;
      TaskExecutor.execute(() -> {
         resolver.runTask(urlString);
      });
   }

   /**
    * Performs one request with redirects disabled: 2xx yields an empty string, 3xx yields the
    * Location header as given (possibly relative or null), and anything else throws.
    */
   public static String getRedirectLocation(String urlString) throws Exception {
      if (SettingsHolder.instance.switches.redirectViaUrlConnection == 1) {
         TimeoutConfig requestTimeouts = SettingsHolder.instance.getRemoteConfig().getNetworkConfig().timeouts;
         String location = "";
         HttpURLConnection connection = (HttpURLConnection) (new URL(urlString)).openConnection();
         try {
            connection.setInstanceFollowRedirects(false);
            // The configured timeouts are longs in milliseconds, narrowed to int for this API.
            connection.setConnectTimeout((int) requestTimeouts.connectTimeout);
            connection.setReadTimeout((int) requestTimeouts.readTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", DeviceNetworkState.instance.deviceInfo.userAgent);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
               return "";
            }

            if (code < 300 || code >= 400) {
               throw new Exception("HTTP Error: " + code);
            }

            location = connection.getHeaderField("Location");
            return location;
         } finally {
            connection.disconnect();
         }
      } else {
         // A fresh client per hop with both plain and SSL redirect following off, so each 3xx
         // comes back to the loop instead of being followed.
         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         builder.followSslRedirects(false);
         builder.followRedirects(false);
         TimeoutConfig requestTimeouts = SettingsHolder.instance.getRemoteConfig().getNetworkConfig().timeouts;
         builder.connectTimeout(requestTimeouts.connectTimeout, TimeUnit.MILLISECONDS);
         builder.readTimeout(requestTimeouts.readTimeout, TimeUnit.MILLISECONDS);
         builder.writeTimeout(requestTimeouts.writeTimeout, TimeUnit.MILLISECONDS);
         Request request = (new Request.Builder()).url(urlString).build();
         OkHttpClient client = builder.build();

         // try-with-resources closes the response body on every return and throw.
         try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            if (code >= 200 && code < 300) {
               return "";
            }

            if (code < 300 || code >= 400) {
               throw new Exception("HTTP Error: " + code);
            }

            return response.header("Location");
         }
      }
   }

   /**
    * Reports at most one result: if the timeout fires first it notifies with -1 and this method
    * later returns without notifying again.
    */
   public final void runTask(String urlString) {
      try {
         boolean redirected = true;
         this.completed = false;
         this.currentUrl = urlString;
         // Reports whatever URL the loop had reached when time ran out.
         final Runnable timeoutRunnable = () -> {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], Redirect Timeout, current url = " + this.currentUrl);
            this.timedOut = true;
            this.resultCode = -1;
            this.notifyResult(this.currentUrl);
         };
         VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], start Task for resolving url, mRedirectTimeOut = " + this.redirectTimeout + "  urlString = " + urlString);
         // A zero or negative timeout arms nothing, so only maxRedirects bounds the walk.
         if (this.redirectTimeout > 0L) {
            this.mainHandler.postDelayed(timeoutRunnable, this.redirectTimeout);
         }

         String resolved = this.resolveRedirects(urlString);
         // Removed right after the walk so a timeout cannot fire after a normal finish; if it
         // already fired, timedOut stays true.
         this.mainHandler.removeCallbacks(timeoutRunnable);
         if (TextUtils.isEmpty(resolved)) {
            redirected = false;
         }

         if (!redirected) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], Task for resolving url failed"});
         } else {
            if (this.redirectFinished) {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], redict finished"});
            } else {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], redict end early"});
            }

            // The success callback runs on this worker thread, before the main-thread failure
            // callback is posted.
            if (this.successCallback != null) {
               this.successCallback.onResolved(resolved);
               this.successCallback = null;
            }
         }

         if (this.timedOut) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"[UrlResolutionTask], Redirect Timeouted, return"});
            return;
         }

         this.notifyResult(this.currentUrl);
      } catch (Exception e) {
         // Any unexpected exception still produces one notification with the current resultCode.
         this.notifyResult(this.currentUrl);
      }

   }

   /**
    * Counts one step per loop pass, including failed hops, so maxRedirects 0 skips the loop and
    * returns null with code -2.
    */
   public final String resolveRedirects(String urlString) {
      RemoteConfig cfg = SettingsHolder.instance.getRemoteConfig();
      if (cfg.noRedirectHosts == null) {
         // Writes the default list back into the shared config, so later calls see it too.
         cfg.noRedirectHosts = RemoteConfig.DEFAULT_NO_REDIRECT_HOSTS;
      }

      List<String> excludedDomains = cfg.noRedirectHosts;
      boolean allowNonHttpsSchemes = SettingsHolder.instance.switches.legacyRedirectCheck == 1;
      int step = 0;

      try {
         this.currentUrl = urlString;

         while (!TextUtils.isEmpty(this.currentUrl) && step < this.maxRedirects) {
            // Legacy mode stops at the first http(s) url, the default mode stops at the first non-http(s) url
            if (allowNonHttpsSchemes) {
               if (UrlAction.OPEN_NATIVE_BROWSER.shouldTryHandlingUrl(Uri.parse(this.currentUrl))) {
                  VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], old, http url, return");
                  this.resultCode = 0;
                  return this.currentUrl;
               }
            } else if (!UrlAction.OPEN_NATIVE_BROWSER.shouldTryHandlingUrl(Uri.parse(this.currentUrl))) {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], new, not http url, return");
               this.resultCode = 1;
               return this.currentUrl;
            }

            // Compares the exact host string, so a subdomain of a listed host is not excluded.
            if (excludedDomains.contains(Uri.parse(this.currentUrl).getHost())) {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], current url not need redict, return");
               this.resultCode = 2;
               return this.currentUrl;
            }

            // Checked before each network hop; a request already in flight still runs to its own
            // socket timeouts.
            if (this.timedOut) {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], timeout, stop continue redirect");
               return null;
            }

            try {
               String redirectUrl = getRedirectLocation(this.currentUrl);
               // An empty result means the current URL answered 2xx, so it is final; a 3xx without
               // a Location header also lands here.
               if (TextUtils.isEmpty(redirectUrl)) {
                  this.redirectFinished = true;
                  this.resultCode = 3;
                  VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], redict finished, return current = " + this.currentUrl);
                  return this.currentUrl;
               }

               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], redict next, url = " + redirectUrl);
               // Resolves relative Locations against the current URL: "/next" received from a page
               // at "/a/b" keeps the scheme and host and becomes path "/next". If the current URL
               // cannot be parsed, the raw header is used.
               okhttp3.HttpUrl base = okhttp3.HttpUrl.parse(this.currentUrl);
               okhttp3.HttpUrl absoluteUrl = base == null ? null : base.resolve(redirectUrl);
               this.currentUrl = absoluteUrl != null ? absoluteUrl.toString() : redirectUrl;
            } catch (Exception stepError) {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[UrlResolutionTask], Redirect step failed: " + stepError.getMessage());
            }

            ++step;
         }
      } catch (Exception e1) {
         VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("[UrlResolutionTask], request ex=", e1));
      }

      // Reached when the URL becomes empty, the step limit runs out or the outer try catches an
      // error.
      this.resultCode = -2;
      return null;
   }

   public final void notifyResult(final String resolved) {
      // A timeout overrides any code the loop set, for example 3 becomes -1.
      final int code = this.timedOut ? -1 : this.resultCode;
      this.mainHandler.post(() -> {
         // Runs on the main thread, so checking and setting completed cannot interleave between
         // two posted results; the second one is dropped.
         if (!this.completed) {
            this.completed = true;
            RedirectFailureCallback localCallback = this.callback;
            this.callback = null;
            this.successCallback = null;
            if (localCallback != null) {

               // The result code is captured when this runnable is posted, so a later write
               // is not what gets reported.
               localCallback.onResult(code, resolved);
            }

         }
      });
   }
}
