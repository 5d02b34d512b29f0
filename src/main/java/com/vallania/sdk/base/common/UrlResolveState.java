/*
 * Mutable holder for one URL resolution: the URLs collected, optional extras, the callback, the
 * link handler and the resolved result.
 */
package com.vallania.sdk.base.common;

import java.util.HashMap;
import java.util.LinkedHashSet;

public final class UrlResolveState {
    /**
     * A LinkedHashSet keeps URLs in insertion order and drops duplicates.
     */
    public final LinkedHashSet urlSet = new LinkedHashSet();
    public HashMap extras;
    /**
     * Defaults to the shared UrlHandler2 scheme handler. Unlike handler, it can be replaced per
     * instance.
     */
    public UrlCallback listener = UrlHandler2.defaultSchemeHandler;
    public final UrlLinkHandler handler = UrlHandler2.defaultLinkHandler;
    public String resolvedUrl;

    public UrlResolveState() {
    }
}
