package com.vallania.sdk.base.manager;

/**
 * Holds the one GdprConsentChecker (its consentInfo is set to the TCF manager by SdkInitTask);
 * every field names the same instance, under the names its callers use.
 */
public abstract class AdManagerHolder {
    public static final GdprConsentChecker INSTANCE = new GdprConsentChecker();
    public static final GdprConsentChecker instance = INSTANCE;
    public static final GdprConsentChecker consentChecker = INSTANCE;
    public static final GdprConsentChecker gdprChecker = INSTANCE;
    public static final GdprConsentChecker manager = INSTANCE;
}
