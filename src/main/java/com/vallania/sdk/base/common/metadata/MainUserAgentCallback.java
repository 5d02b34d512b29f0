package com.vallania.sdk.base.common.metadata;

/** Carries the UserAgentCallback to the main-thread user agent task. */
public final class MainUserAgentCallback {
    public final UserAgentCallback userAgentCallback;

    public MainUserAgentCallback(UserAgentCallback userAgentCallback) {
        this.userAgentCallback = userAgentCallback;
    }
}
