/*
 * Mutable settings that UrlHandler reads once in its constructor. The defaults are an empty action
 * set, the no-op listener, the shared fallback, enabled false and null params.
 */
package com.vallania.sdk.base.common;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * 通过这个类来配置 UrlHandler
 *
 */
public final class UrlHandlerOptions {

    public final LinkedHashSet actions = new LinkedHashSet<>();
    public UrlActionListener listener = UrlHandler.defaultListener;
    public final UrlFallbackAction fallback = UrlHandler.defaultFallback;
    public boolean enabled = false;
    public String fallbackUrl;
    public HashMap params;

    public UrlHandlerOptions() { }
}
