/*
 * Holds the settings for one URL-handling pass: an ordered set of interceptors, a replaceable
 * fallback callback, and a fixed navigation handler. Both handlers start from ClickUrlHandler's
 * defaults.
 */
package com.vallania.sdk.base.common;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * handlers keeps insertion order and drops duplicate entries.
 */
public final class UrlHandleOptions {
    public final LinkedHashSet handlers;
    public UrlHandleCallback fallbackHandler;
    public final UrlNavigationHandler navigationHandler;
    public String currentUrl;
    public HashMap extras;
    
    public UrlHandleOptions() {
        this.handlers = new LinkedHashSet();
        this.navigationHandler = ClickUrlHandler.FALLBACK_HANDLER;
        this.fallbackHandler = ClickUrlHandler.IMPLICIT_HANDLER;
    }
    
}
