/*
 * Turns a clicked URL into an action. resolveUrl uses a preset "finalUrl" parameter when one is
 * present. Otherwise it either hands the URL straight to handleUrl or starts redirect resolution
 * with a RedirectCallback. handleUrl offers the parsed URI to each scheme handler in set order and
 * stops at the first one that accepts it and handles it without throwing. When none succeeds,
 * openLandingPage tries the "landingPageUrl" parameter in a browser and reports the result to the
 * listener; the urlTracked and redirecting flags decide whether handleUrl reports success.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.exception.UrlOpenException;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class UrlHandler {
   public static final DefaultUrlFilter defaultSchemeHandler = new DefaultUrlFilter();
   public static final DefaultRequestHandler defaultRequestHandler = new DefaultRequestHandler();
   /**
    * Insertion-ordered, so handleUrl tries handlers in the order they were added and an earlier
    * accepting handler shadows later ones.
    */
   public final LinkedHashSet schemeHandlers;
   public final UrlActionListener actionListener;
   public final DefaultRequestHandler requestFactory;
   public final boolean trackingEnabled;
   /**
    * Set after handleUrl's first success report, so later URLs handled by this instance are not
    * reported again.
    */
   public boolean urlTracked;
   /**
    * While true, handleUrl still handles URLs but skips its onUrlHandled call.
    */
   public boolean redirecting;
   public final HashMap urlParams;

   public UrlHandler(ClickRequest clickRequest) {
      this.schemeHandlers = clickRequest.schemeHandlers;
      this.actionListener = clickRequest.actionListener;
      this.requestFactory = clickRequest.requestHandler;
      this.trackingEnabled = clickRequest.trackingEnabled;
      this.urlTracked = false;
      this.redirecting = false;
      this.urlParams=clickRequest.urlParams;
   }

   public final void resolveUrl(Context context, String url) {
       String landingPageUrl = "";
       if (urlParams!=null) {
            landingPageUrl = (String)urlParams.get("finalUrl");
       }
       // A non-empty preset final URL skips both the given url and redirect resolution.
       if (!TextUtils.isEmpty(landingPageUrl)) {
           this.handleUrl(context, landingPageUrl);
       } else  if (TextUtils.isEmpty(url)) {
            openLandingPage(url,null);
       }
       else {
           // 重定向
           int redirectionTimes = 10;
           long expireInterval = 1000;
           // Accepts an Integer or a numeric String, e.g. "3" gives 3; any other type keeps 10,
           // and a failed parse is swallowed and also keeps 10.
           if (this.urlParams != null && this.urlParams.get("redirectTimes") != null) {
               try {
                   Object object = this.urlParams.get("redirectTimes");
                   if (object instanceof Integer) {
                       redirectionTimes = (Integer)object;
                   }
                   else if (object instanceof String) {
                       redirectionTimes = Integer.parseInt((String)object);
                   }
               }
               catch (Exception exception) {

               }
           }
           //不做重定向
           if (redirectionTimes <= 0) {
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, not Resolved Url, handle directly");
               this.handleUrl(context, url);
           }
           else {
               // Accepts a Long or a numeric String; any other type, or a failed parse, keeps
               // 1000.
               if (this.urlParams != null && this.urlParams.get("redirectTimeOut") != null) {
                   try {
                       Object object = this.urlParams.get("redirectTimeOut");
                       if (object instanceof Long) {
                           expireInterval = (Long)object;
                       }
                       else if (object instanceof String) {
                           expireInterval = Integer.parseInt((String)object);
                       }
                   }
                   catch (Exception exception) {

                   }
               }
               UrlRedirectResolver.resolve(url, redirectionTimes, expireInterval, new RedirectCallback(this, context, url));
               this.redirecting = true;
               VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url");
           }
       }
   }

   public final boolean handleUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            openLandingPage(url, null);
            return false;
        }
        // Stays NOOP if no handler accepts the URI; otherwise it becomes the last handler whose
        // handle call threw, and it is passed on as the failure action.
        ClickActions action = ClickActions.NOOP;
        Uri uri = Uri.parse(url);
        Iterator schemeHandlerIt = this.schemeHandlers.iterator();
        while (schemeHandlerIt.hasNext()) {
            ClickActions scheme = (ClickActions)schemeHandlerIt.next();
            if (!scheme.canHandle(uri)) {
                continue;
            }
            String urlStr = uri.toString();
            try {
                // A handler that throws does not end the loop; the next accepting handler gets a
                // try.
                scheme.handle(context, uri, this);
                // onUrlHandled fires at most once per instance, and never for the about and
                // dravivan schemes.
                if ((!this.urlTracked) && (!this.redirecting) && (!ClickActions.IGNORE_ABOUT_SCHEME.equals(scheme)) && (!ClickActions.HANDLE_DRAVIVAN_SCHEME.equals(scheme))) {
                    this.actionListener.onUrlHandled(urlStr, scheme);
                    this.urlTracked = true;
                }
                return true;
            }
            catch (Exception exception) {
                action = scheme;
            }
        }
        // Reached when no handler accepted the URI or every accepting one threw.
        openLandingPage(url, action);
        return false;
   }

   /**
    * Falls back to the "landingPageUrl" parameter, not the url argument, which only appears in the
    * failure report. The native browser is used when it can handle the URI; otherwise the in-app
    * browser is tried without a canHandle check. Success calls onUrlHandled regardless of
    * urlTracked. Failure, including a missing parameter, calls onUrlFailed with the given action,
    * or NOOP when none was given.
    */
   public final void openLandingPage(String url,ClickActions action) {
       boolean canOpen = false;
       if (this.urlParams != null && this.urlParams.containsKey("landingPageUrl")) {
           String landingPageUrl = (String)this.urlParams.get("landingPageUrl");
           if (!TextUtils.isEmpty(landingPageUrl)) {
               // Uses the process-wide context from ContextHolder, since callers do not pass one
               // here.
               Context context = ContextHolder.getInstance().getContext();
               Uri uri = Uri.parse(landingPageUrl);
               ClickActions landingActions = ClickActions.OPEN_NATIVE_BROWSER;
               if (landingActions.canHandle(uri)) {
                   try {
                       landingActions.handle(context, uri, this);

                       this.actionListener.onUrlHandled(landingPageUrl, landingActions);

                       canOpen = true;

                   }
                   catch (UrlOpenException exception) {
                       canOpen = false;
                   }
               }
               else {
                   try {
                       landingActions = ClickActions.OPEN_IN_APP_BROWSER;
                       landingActions.handle(context, uri, this);
                       this.actionListener.onUrlHandled(landingPageUrl, landingActions);
                       canOpen = true;

                   }
                   catch (UrlOpenException exception) {
                       canOpen = false;
                   }
               }
           }
       }
       String tempStr = " landingPageUrl  click result " + canOpen;
       VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tempStr);
       if (!canOpen) {
           if (action == null) {
               action = ClickActions.NOOP;
           }
           this.actionListener.onUrlFailed(url, action);
       }
   }
}
