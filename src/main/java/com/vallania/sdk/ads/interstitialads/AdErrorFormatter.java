package com.vallania.sdk.ads.interstitialads;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;

/** The log-message helper under the name this package's callers use. */
public abstract class AdErrorFormatter extends MessageFormatter {
}
