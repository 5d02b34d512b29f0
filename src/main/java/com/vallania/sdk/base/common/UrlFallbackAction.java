package com.vallania.sdk.base.common;

/**
 * What UrlHandler does when no action took a URL and no landing page opened: nothing beyond
 * telling its listener (the default).
 */
public final class UrlFallbackAction {
}
