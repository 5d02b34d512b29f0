package com.vallania.sdk.base.common;

/** The log-message helper under the name its callers use. */
public abstract class TextConcat extends com.vallania.sdk.ads.interstitialads.MessageFormatter {
}
