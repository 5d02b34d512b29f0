package com.vallania.sdk.base.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.cct.CctUrlOpener;
import com.vallania.sdk.base.common.exception.BrowserException;
import com.vallania.sdk.base.common.exception.SdkException;
import com.vallania.sdk.base.common.exception.UrlHandlingException;
import com.vallania.sdk.base.common.exception.UrlReplaceException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ActivityLauncher;
import com.vallania.sdk.base.common.util.IntentUtils;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One way of handling a clicked URL. ClickUrlHandler tries the actions of its list in order: the
 * first whose shouldTryHandlingUrl accepts the URL and whose handleUrl does not throw has handled
 * the click, and handleUrl (the field) then holds the URL that was actually opened.
 * <p>
 * The URL-based actions look only at the URL. The special-click actions (OPEN_INLINE_INSTALL,
 * OPEN_DEEP_LINK_URL, OPEN_DEFAULT_URL, OPEN_FALLBACK_URL) open the targets that
 * ClickHandlerApiProvider put in the handler's extras ("clickInlineInstall", "clickDeepLinkUrl",
 * "defaultUrl", "clickFallbackUrl"), and fail when theirs is missing, so the next one is tried.
 * A sequence from the ad response ("click_special_sequence", ...) names them, e.g.
 * "OPEN_DEEP_LINK_URL,OPEN_IN_APP_BROWSER".
 */
public enum UrlAction {

    // The order gives the ordinals of the sequences in the ad answer (AdResponse's defaults:
    // special "7,6,3", native "6,0,1,2,4,5", web view "0,1,2,4"): keep it.

    /** dravivan://... : the SDK's own scheme (close / finishLoad / failLoad), consumed here */
    HANDLE_DRAVIVAN_SCHEME(false) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            return "dravivan".equalsIgnoreCase(uri.getScheme());
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlAction, dravivan scheme: " + uri.getHost());
        }
    },

    /** about:... pages are left alone */
    IGNORE_ABOUT_SCHEME(false) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            return "about".equalsIgnoreCase(uri.getScheme());
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlAction, ignore about scheme: " + uri);
        }
    },

    /** tel:, sms:, mailto:, geo: ... go to the app that handles them */
    HANDLE_PHONE_SCHEME(true) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            String scheme = uri.getScheme();
            return "tel".equalsIgnoreCase(scheme) || "voicemail".equalsIgnoreCase(scheme)
                    || "sms".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)
                    || "geo".equalsIgnoreCase(scheme) || "google.streetview".equalsIgnoreCase(scheme);
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            IntentUtils.openWithFallback(context, uri);
        }
    },

    /** http(s) pages in the device's browser */
    OPEN_NATIVE_BROWSER(true) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            return isHttp(uri);
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            // A click names its browser agent (the ad answer's enable_browser_agent and
            // VallaNiaAds.setBrowserAgent); only NATIVE leaves the app for a web page.
            Object agent = extra(handler, "effectiveBrowserAgent");
            if (agent != null && agent != VallaNiaAds.BrowserAgent.NATIVE) {
                throw new BrowserException("browser agent " + agent + ", not NATIVE, for " + uri);
            }
            try {
                IntentUtils.startIntent(context, new Intent(Intent.ACTION_VIEW, uri), "Unable to open native browser for " + uri);
            } catch (RuntimeException e) {
                throw new BrowserException("Browser not support " + uri + " " + e.getMessage());
            }
        }
    },

    /** market://, amzn:// and Play Store web links open the store */
    OPEN_APP_MARKET(true) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return "play.google.com".equalsIgnoreCase(host) || "market.android.com".equalsIgnoreCase(host)
                    || "market".equalsIgnoreCase(scheme) || "amzn".equalsIgnoreCase(scheme);
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            IntentUtils.openWithFallback(context, uri);
        }
    },

    /**
     * http(s) pages in the SDK's own browser: the ad's inner web view when the click gave one
     * ("inner_web_view_host"), else DravivanInnerActivity
     */
    OPEN_IN_APP_BROWSER(true) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            return isHttp(uri);
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            Object host = extra(handler, "inner_web_view_host");
            if (host instanceof InnerWebViewHost && ((InnerWebViewHost) host).isAvailable()) {
                ((InnerWebViewHost) host).open(uri.toString());
                return;
            }
            if (extra(handler, "effectiveBrowserAgent") == VallaNiaAds.BrowserAgent.NATIVE) {
                OPEN_NATIVE_BROWSER.performAction(handler, context, uri, fallbackUrl);
                return;
            }
            if (handler != null && handler.extras != null && handler.extras.containsKey("cct_open_type")) {
                try {
                    CctUrlOpener.open(context, uri, handler);
                    return;
                } catch (SdkException noCustomTab) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlAction, no custom tab: " + noCustomTab.getMessage());
                }
            }
            Object actions = extra(handler, "clickWebViewAction");
            Object ort = extra(handler, "clickSrcOrt");
            ActivityLauncher.launchUrl(context, uri, actions instanceof String ? (String) actions : "",
                    ort instanceof Integer ? (Integer) ort : 0, true);
        }
    },

    /** the Play Store inline install overlay of the ad ("clickInlineInstall") */
    OPEN_INLINE_INSTALL(true) {
        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            Object enabled = extra(handler, "enableClickInlineInstall");
            if (Boolean.FALSE.equals(enabled) || Integer.valueOf(0).equals(enabled)) {
                throw new UrlHandlingException("inline install disabled");
            }
            openTarget(this, context, requireExtra(handler, "clickInlineInstall"));
        }
    },

    /** the ad's deep link ("clickDeepLinkUrl") */
    OPEN_DEEP_LINK_URL(true) {
        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            String target = requireExtra(handler, "clickDeepLinkUrl");
            Intent intent = IntentUtils.parseIntentUri(target);
            // When no installed app takes the link, the ad's fallback URL opens instead.
            if (extra(handler, "clickFallbackUrl") != null && (intent == null
                    || context.getPackageManager().queryIntentActivities(intent, 0).isEmpty())) {
                OPEN_FALLBACK_URL.performAction(handler, context, uri, fallbackUrl);
                handleUrl = OPEN_FALLBACK_URL.handleUrl;
                return;
            }
            openTarget(this, context, target);
        }
    },

    /** the ad's default URL ("defaultUrl"), e.g. its store page */
    OPEN_DEFAULT_URL(true) {
        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            openTarget(this, context, requireExtra(handler, "defaultUrl"));
        }
    },

    /** the ad's fallback URL ("clickFallbackUrl"), in the SDK's browser when it is a web page */
    OPEN_FALLBACK_URL(true) {
        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            String target = requireExtra(handler, "clickFallbackUrl");
            Uri targetUri = Uri.parse(target);
            if (isHttp(targetUri)) {
                OPEN_IN_APP_BROWSER.performAction(handler, context, targetUri, fallbackUrl);
                handleUrl = target;
                return;
            }
            openTarget(this, context, target);
        }
    },

    /**
     * deeplink+://navigate?primaryUrl=...&fallbackUrl=... : the primary link, else the fallback
     * URL (handed back to ClickUrlHandler as a replacement)
     */
    FOLLOW_DEEP_LINK_WITH_FALLBACK(true) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            return "deeplink+".equalsIgnoreCase(uri.getScheme());
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            String primary = uri.getQueryParameter("primaryUrl");
            String fallback = uri.getQueryParameter("fallbackUrl");
            try {
                if (TextUtils.isEmpty(primary)) {
                    throw new UrlHandlingException("Deeplink+ had no primaryUrl: " + uri);
                }
                openTarget(this, context, primary);
            } catch (RuntimeException e) {
                if (!TextUtils.isEmpty(fallback)) {
                    throw new UrlReplaceException("Deeplink+ primaryUrl failed: " + e.getMessage(), fallback);
                }
                throw e;
            }
        }
    },

    /** any other scheme (app links, intent://) opens the app it names */
    FOLLOW_DEEP_LINK(true) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            String scheme = uri.getScheme();
            return !TextUtils.isEmpty(scheme) && !isHttp(uri) && !"about".equalsIgnoreCase(scheme)
                    && !"dravivan".equalsIgnoreCase(scheme);
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
            Intent intent = IntentUtils.parseIntentUri(uri.toString());
            try {
                IntentUtils.openIntent(context, intent != null ? intent : new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException e) {
                String browserFallback = intent == null ? null : intent.getStringExtra("browser_fallback_url");
                if (!TextUtils.isEmpty(browserFallback)) {
                    throw new UrlReplaceException("Deeplink failed: " + e.getMessage(), browserFallback);
                }
                throw e;
            }
        }
    },

    /** handles nothing; the "last failed action" when none was tried */
    NOOP(false) {
        @Override
        public boolean shouldTryHandlingUrl(Uri uri) {
            return false;
        }

        @Override
        void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl) {
        }
    };

    /** the actions of a normal click, in the order they are tried */
    public static final List<UrlAction> SUPPORTED_URL_ACTIONS = Collections.unmodifiableList(Arrays.asList(
            HANDLE_DRAVIVAN_SCHEME, IGNORE_ABOUT_SCHEME, HANDLE_PHONE_SCHEME, OPEN_APP_MARKET,
            OPEN_IN_APP_BROWSER, FOLLOW_DEEP_LINK_WITH_FALLBACK, FOLLOW_DEEP_LINK));

    /** the actions of a click on the ad's special targets, in the order they are tried */
    public static final List<UrlAction> SUPPORTED_SPECIAL_URL_ACTIONS = Collections.unmodifiableList(Arrays.asList(
            OPEN_INLINE_INSTALL, OPEN_DEEP_LINK_URL, OPEN_DEFAULT_URL, OPEN_FALLBACK_URL));

    /**
     * the actions a link inside the SDK's browser may take; web pages stay in that browser, so no
     * browser action is among them
     */
    public static final List<UrlAction> SUPPORTED_URL_ACTIONS_IN_BROWSER = Collections.unmodifiableList(Arrays.asList(
            HANDLE_PHONE_SCHEME, OPEN_APP_MARKET, FOLLOW_DEEP_LINK_WITH_FALLBACK, FOLLOW_DEEP_LINK));

    /** whether handling needs a user's click (all but the SDK's own and about: URLs) */
    public final boolean requiresUserInteraction;

    /** the URL the last handleUrl call opened */
    public String handleUrl;

    UrlAction(boolean requiresUserInteraction) {
        this.requiresUserInteraction = requiresUserInteraction;
    }

    /** whether this action takes the URL; the special-click actions take any URL */
    public boolean shouldTryHandlingUrl(Uri uri) {
        return true;
    }

    public final boolean matches(Uri uri) {
        return uri != null && shouldTryHandlingUrl(uri);
    }

    public final boolean canHandle(Uri uri) {
        return matches(uri);
    }

    abstract void performAction(ClickUrlHandler handler, Context context, Uri uri, String fallbackUrl);

    /**
     * Opens the URL; throws (UrlHandlingException, UrlReplaceException, SdkException) when it
     * could not, so the caller tries its next action.
     */
    public void handleUrl(ClickUrlHandler handler, Context context, Uri uri, boolean fromUserInteraction, String fallbackUrl) {
        if (requiresUserInteraction && !fromUserInteraction) {
            throw new UrlHandlingException("Attempted to handle action without user interaction: " + this);
        }
        handleUrl = uri == null ? null : uri.toString();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlAction, " + this + " handle " + uri);
        performAction(handler, context, uri, fallbackUrl);
    }

    /** the 2.0.2 UrlHandler's call: a user's click, without a handler */
    public final void handle(Context context, Uri uri, Object urlHandler) {
        handleUrl(null, context, uri, true, null);
    }

    /**
     * The actions named in a sequence such as "OPEN_DEEP_LINK_URL,OPEN_IN_APP_BROWSER" (names or
     * ordinals, separated by commas, semicolons, '|' or spaces); unknown entries are skipped and
     * an empty or unreadable sequence gives an empty list.
     */
    public static List<UrlAction> parseActions(String sequence) {
        List<UrlAction> actions = new ArrayList<>();
        if (TextUtils.isEmpty(sequence)) {
            return actions;
        }
        for (String token : sequence.split("[,;| ]+")) {
            String name = token.trim();
            if (name.isEmpty()) {
                continue;
            }
            UrlAction action = null;
            try {
                action = UrlAction.valueOf(name.toUpperCase(java.util.Locale.US));
            } catch (IllegalArgumentException notAName) {
                try {
                    int ordinal = Integer.parseInt(name);
                    if (ordinal >= 0 && ordinal < values().length) {
                        action = values()[ordinal];
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            if (action != null && !actions.contains(action)) {
                actions.add(action);
            }
        }
        return actions;
    }

    static boolean isHttp(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static Object extra(ClickUrlHandler handler, String key) {
        Map extras = handler == null ? null : handler.extras;
        return extras == null ? null : extras.get(key);
    }

    static String requireExtra(ClickUrlHandler handler, String key) {
        Object value = extra(handler, key);
        if (!(value instanceof String) || TextUtils.isEmpty((String) value)) {
            throw new UrlHandlingException("no " + key);
        }
        return (String) value;
    }

    /** opens a link of the ad (app link, intent:// or store URL) and records it as handled */
    static void openTarget(UrlAction action, Context context, String target) {
        Uri targetUri = Uri.parse(target);
        if (OPEN_APP_MARKET.shouldTryHandlingUrl(targetUri)) {
            IntentUtils.openWithFallback(context, targetUri);
        } else {
            Intent intent = IntentUtils.parseIntentUri(target);
            IntentUtils.openIntent(context, intent != null ? intent : new Intent(Intent.ACTION_VIEW, targetUri));
        }
        action.handleUrl = target;
    }
}
