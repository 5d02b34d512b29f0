package com.vallania.sdk.base.common;

/** Tells a WebView redirect when to stop following: true for a URL that must not be loaded. */
public interface UrlStopChecker {
    boolean shouldStop(String url);
}
