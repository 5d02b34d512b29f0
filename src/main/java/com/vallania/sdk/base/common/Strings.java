package com.vallania.sdk.base.common;

/** The log-message helper under the name its callers use. */
public abstract class Strings extends com.vallania.sdk.ads.interstitialads.MessageFormatter {

    public static String join(String message, Object value) {
        return format(message, value);
    }
}
