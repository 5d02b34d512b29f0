package com.vallania.sdk.base.common;

/** The log-message helper under the name its callers use; concat also joins any number of parts. */
public abstract class StringUtil extends com.vallania.sdk.ads.interstitialads.MessageFormatter {

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
