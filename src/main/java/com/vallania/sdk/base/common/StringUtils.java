package com.vallania.sdk.base.common;

/** The log-message helper under the name this package's callers use. */
public abstract class StringUtils extends com.vallania.sdk.ads.interstitialads.MessageFormatter {
}
