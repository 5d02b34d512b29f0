package com.vallania.sdk.base.common;

/** The log-message helper under the name its callers use. */
public abstract class Texts extends com.vallania.sdk.ads.interstitialads.MessageFormatter {

    public static String prepend(String prefix, Object value) {
        return format(prefix, value);
    }
}
