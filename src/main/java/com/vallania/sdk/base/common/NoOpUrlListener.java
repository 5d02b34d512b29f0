/*
 * An empty UrlActionListener, used as UrlHandler's default, so handled and fallback results are
 * dropped.
 */
package com.vallania.sdk.base.common;

/**
 * A listener which does nothing.
 */
public final class NoOpUrlListener implements UrlActionListener {

    @Override
    public void onUrlHandled(String url, UrlAction action) { }

    @Override
    public void onUrlFallback(String url, UrlAction action) { }
}
