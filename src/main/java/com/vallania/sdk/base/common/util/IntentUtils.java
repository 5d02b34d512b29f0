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

public abstract class IntentUtils {

    /**
     * Maps a store URI scheme to a web URL template; its %s receives the original URI's query
     * string. The map is read-only.
     */
    public static final Map marketUrls = Collections.unmodifiableMap(new HashMap() {
        {
            put("market", "https://play.google.com/store/apps/details?%s");
            put("amzn", "http://www.amazon.com/gp/mas/dl/android?%s");
        }
    });

    /**
     * Activity-not-found is wrapped as SdkException, then rewrapped with errorMessage prepended to
     * its text. Other runtime exceptions from startActivity pass through unchanged.
     */
    public static void startIntent(Context context, Intent intent, String errorMessage) {
        try {
            if (!(context instanceof Activity)) {
                // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed when the context is
                // not an Activity.
                intent.addFlags(0x10000000);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                throw new SdkException(e);
            }
        } catch (SdkException e) {
            throw new SdkException(errorMessage + "\n" + e.getMessage());
        }
    }

    public static void openWithFallback(Context context, Uri uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        boolean canHandleIntent;
        try {
            // A null package manager or a null query result is treated as having no handler
            // instead of failing.
            canHandleIntent = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (NullPointerException e) {
            canHandleIntent = false;
        }

        if (canHandleIntent) {
            openIntent(context, intent);
        } else {
            Map marketURLs = marketUrls;
            String marketUrl;
            if (marketURLs.containsKey(intent.getScheme())) {
                if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().getQuery())) {
                    marketUrl = (String) marketUrls.get(intent.getScheme());
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(marketUrl, intent.getData().getQuery())));
                    startIntent(context, webIntent, "Device could not handle neither intent nor market url.\nIntent: " + webIntent);
                    return;
                }

                throw new SdkException("Could not handle application specific action: " + uri + "\n\tYou may be running in the emulator or another device which does not have " +
                        "the required application.");
            } else {
                throw new SdkException("Could not handle application specific action: " + uri + "\n\tYou may be running in the emulator or another device which does not have " +
                        "the required application.");
            }
        }
    }

    public static void openIntent(Context context, Intent intent) {
        boolean canHandleIntent;
        try {
            canHandleIntent = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (NullPointerException e) {
            canHandleIntent = false;
        }

        if (canHandleIntent) {
            String errorMessage = "Unable to open intent: " + intent;
            if (!(context instanceof Activity)) {
                intent.addFlags(0x10000000);
            }
            startIntent(context, intent, errorMessage);
        } else if (!marketUrls.containsKey(intent.getScheme())) {
            openWithFallback(context, Uri.parse("market://details?id=" + intent.getPackage()));
        } else {
            throw new SdkException("Device could not handle neither intent nor market url.\nIntent: " + intent.toString());
        }
    }

    public static Intent parseIntentUri(String uri) {
        try {
            int index = uri.indexOf("%23Intent&");
            if (index != -1) {
                uri = uri.substring(0, index) + '#' + uri.substring(index + 3).replace('&', ';');
            }
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            // Narrows the parsed intent to browsable activities, with no explicit component or
            // selector and with every URI grant flag cleared. The URI alone therefore cannot aim
            // the launch at a specific component or grant URI access.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            return intent;
        } catch (Exception e) {
            return null;
        }
    }

    public static void openUrl(Context context, Uri uri) {
        Intent intent = null;
        String url = uri.toString();
        try {
            try {
                intent = parseIntentUri(url);

                // An unparseable URL is dropped without any report.
                if (intent == null) return;

                if (!(context instanceof Activity)) {
                    intent.addFlags(0x10000000);
                }

                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                throw new SdkException(e);
            }
        } catch (Throwable ex) {
            // Only a failure with a parsed intent carrying extras gets the store fallback;
            // otherwise an SdkException naming the URL is thrown.
            if (intent != null && intent.getExtras() != null) {
                String marketPackage = intent.getPackage();
                StringBuilder marketUrl = new StringBuilder("market://details?id=");
                marketUrl.append(marketPackage);
                String referrer = intent.getExtras().getString("market_referrer");
                if (!TextUtils.isEmpty(referrer)) {
                    marketUrl.append("&referrer=").append(referrer);

                }

                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(marketUrl.toString()));
                if (SdkUtils.isPackageInstalled(AppContextHolder.getInstance().getAppContext(), "com.android.vending")) {
                    marketIntent.setPackage("com.android.vending");
                }

                try {
                    try {
                        if (!(context instanceof Activity)) {
                            marketIntent.addFlags(0x10000000);
                        }
                        context.startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        throw new SdkException(e);
                    }
                } catch (Throwable ex2) {
                    throw new SdkException(" not open market : " + url + "  ex = " + ex2);
                }

            } else {
                throw new SdkException(" not open market : " + url + "  e = " + ex);
            }
        }
    }


}
