package com.vallania.sdk.ads.banner;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;

/** {@link MessageFormatter} under the name the 2.0.4.2 banner presenter uses. */
public abstract class LogMessages extends MessageFormatter {

    public static String join(String message, Object e) {
        return format(message, e);
    }
}
