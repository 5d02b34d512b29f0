package com.vallania.sdk.base.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vallania.sdk.base.common.DravivanInnerActivity;

import java.util.Map;

/**
 * Starts activities: intents through {@link IntentUtils}, and URLs in the in-app browser
 * ({@link DravivanInnerActivity}).
 */
public abstract class ActivityLauncher extends IntentUtils {

    public static final Map launchOptions = marketUrls;

    public static void launch(Context context, Intent intent, String errorMessage) {
        startIntent(context, intent, errorMessage);
    }

    public static void launchIntent(Context context, Intent intent, String errorMessage) {
        startIntent(context, intent, errorMessage);
    }

    /** Opens the url in the in-app browser, with the extras that activity reads. */
    public static void launchUrl(Context context, Uri url, String supportedActions, int orientation,
                                 boolean isSupportAction) {
        Intent intent = new Intent(context, DravivanInnerActivity.class);
        intent.putExtra("destination_key", url.toString());
        intent.putExtra("supported_action_key", supportedActions);
        intent.putExtra("ad_orientation_key", orientation);
        intent.putExtra("is_support_action_key", isSupportAction);
        startIntent(context, intent, "Unable to open in-app browser for " + url);
    }
}
