package com.vallania.sdk.base.common.authority;

/**
 * The privacy choices the host set in this process (COPPA, do-not-sell), held in memory before
 * they are persisted; null means not set in this process, so readers fall back to preferences.
 */
public abstract class AuthorityState extends AuthorityBase {
    public volatile Integer coppaStatus;
    public volatile Boolean doNotSell;
}
