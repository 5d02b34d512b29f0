package com.vallania.sdk.base.common.mraid;

import android.net.Uri;
import android.text.TextUtils;

/**
 * URL checks for MRAID navigation.
 */
public abstract class MraidUtils {

    /**
     * True for a URL the SDK opens itself (web, store, intent, phone, mail or message links);
     * anything else (about:, data:, javascript:, relative) stays in the web view.
     */
    public static boolean isSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme.toLowerCase(java.util.Locale.US)) {
            case "http":
            case "https":
            case "market":
            case "intent":
            case "tel":
            case "sms":
            case "mailto":
                return true;
            default:
                return false;
        }
    }
}
