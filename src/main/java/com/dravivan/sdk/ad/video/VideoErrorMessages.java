package com.dravivan.sdk.ad.video;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;

/** The log-message helper under the name this package's callers use. */
public abstract class VideoErrorMessages extends MessageFormatter {

    public static String of(String message, Object value) {
        return format(message, value);
    }
}
