package com.vallania.sdk.base.common;

/** The log-message helper under the name its callers use. */
public abstract class ErrorMessages extends com.vallania.sdk.ads.interstitialads.MessageFormatter {

    public static String of(String message, Object value) {
        return format(message, value);
    }
}
