package com.vallania.sdk.base.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.exception.SdkException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class IntentUtil {
    /**
     * Maps a URI scheme to a web store address format in which the URI's query replaces %s; a
     * scheme found here also marks a URI as a store link.
     */
    public static final Map marketSchemes;

    /**
     * An ActivityNotFoundException is rethrown as an SdkException whose message starts with
     * errorMsg; other runtime failures from startActivity pass through unchanged.
     */
    public static void startIntentOrThrow(Context context, Intent intent, String errorMsg) throws SdkException {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(268435456);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SdkException wrapped = new SdkException(e);
            throw new SdkException(errorMsg + "\n" + wrapped.getMessage());
        }
    }

    public static void openUri(Context context, Uri uri) throws SdkException {
        Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
        boolean possible = false;

        // A NullPointerException during the lookup leaves possible false, so the store fallback is
        // tried.
        try {
            possible = !context.getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty();
        } catch (NullPointerException e) {
        }

        if (possible) {
            openIntent(context, viewIntent);
        } else if (marketSchemes.containsKey(viewIntent.getScheme()) && viewIntent.getData() != null && !TextUtils.isEmpty(viewIntent.getData().getQuery())) {
            String marketBase = (String) marketSchemes.get(viewIntent.getScheme());
            String query = viewIntent.getData().getQuery();
            String fullUrl = String.format(marketBase, query);
            Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse(fullUrl));
            startIntentOrThrow(context, marketIntent, "Unable to open intent: " + marketIntent);
        } else {
            throw new SdkException("Could not handle application specific action: " + uri + "\n\tYou may be running in the emulator or another device which does not have the required application.");
        }
    }

    public static void openIntent(Context context, Intent intent) throws SdkException {
        boolean possible = false;

        try {
            possible = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (NullPointerException e) {
        }

        if (possible) {
            String msg = "Unable to open intent: " + intent;
            if (!(context instanceof Activity)) {
                intent.addFlags(268435456);
            }

            startIntentOrThrow(context, intent, msg);
        } else {
            // A store intent with no handler cannot fall back to another store intent, so it ends
            // here with an exception.
            if (marketSchemes.containsKey(intent.getScheme())) {
                throw new SdkException("Device could not handle neither intent nor market url.\nIntent: " + intent.toString());
            }

            // Hands the package's store URI to openUri, which opens it directly or rewrites it to
            // the web address.
            Uri uri = Uri.parse("market://details?id=" + intent.getPackage());
            openUri(context, uri);
        }

    }

    public static void openDeepLink(Context context, Uri uri) throws SdkException {
        String uriOfString = uri.toString();
        Intent intent = null;
        Throwable e;

        try {
            intent = parseIntentUri(uriOfString);
            // An unparseable URI makes parseIntentUri return null, and the method returns without
            // opening anything or throwing.
            if (intent == null) {
                return;
            }

            if (!(context instanceof Activity)) {
                intent.addFlags(268435456);
            }

            context.startActivity(intent);
            return;
        } catch (ActivityNotFoundException ce1) {
            e = new SdkException(ce1);
        } catch (Throwable other) {
            e = other;
        }

        // The store fallback reads the package and extras of the parsed intent, so without them
        // the first failure is reported instead.
        if (intent == null || intent.getExtras() == null) {
            throw new SdkException(" not open market : " + uriOfString + "  e = " + e);
        }

        String market_uri = "market://details?id=" + intent.getPackage();
        // An optional market_referrer extra is appended, e.g.
        // details?id=com.example.app&referrer=abc.
        String referrer = intent.getExtras().getString("market_referrer");
        if (!TextUtils.isEmpty(referrer)) {
            market_uri = market_uri + "&referrer=" + referrer;
        }

        Intent marketIntent = new Intent("android.intent.action.VIEW");
        marketIntent.setData(Uri.parse(market_uri));
        // When the Play Store app is installed the intent is pinned to it; otherwise any handler
        // of the market URI may open it.
        if (CommonUtil.isPackageInstalled(AppContextHolder.getInstance().getContext(), "com.android.vending")) {
            marketIntent.setPackage("com.android.vending");
        }

        Throwable marketError;
        try {
            if (!(context instanceof Activity)) {
                marketIntent.addFlags(268435456);
            }

            context.startActivity(marketIntent);
            return;
        } catch (ActivityNotFoundException ce) {
            marketError = new SdkException(ce);
        } catch (Throwable ce) {
            marketError = ce;
        }
        throw new SdkException(" not open market : " + uriOfString + "  ex = " + marketError);
    }

    public static Intent parseIntentUri(String uriOfString) {
        Intent intent = null;

        try {
            int start = uriOfString.indexOf("%23Intent&");
            if (start != -1) {
                String schemePart = uriOfString.substring(0, start);
                // skip the encoded "%23" that stands for '#'
                String suffix = uriOfString.substring(start + 3);
                suffix = suffix.replace('&', ';');
                uriOfString = schemePart + '#' + suffix;
            }

            intent = Intent.parseUri(uriOfString, 1);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With component, selector and the URI grant flags cleared, the intent resolves only
            // by its action, data, category and package and grants no URI access; any parse error
            // leaves the result null.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        } catch (Exception ignore) {
        }

        return intent;
    }

    static {
        Map aMap = new HashMap();
        aMap.put("market", "https://play.google.com/store/apps/details?%s");
        aMap.put("amzn", "http://www.amazon.com/gp/mas/dl/android?%s");
        marketSchemes = Collections.unmodifiableMap(aMap);
    }
}
