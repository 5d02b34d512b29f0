package com.vallania.sdk.ads.interstitialads;

/** The name another caller gives {@link MessageFormatter}. */
public abstract class LogText extends MessageFormatter {
}
