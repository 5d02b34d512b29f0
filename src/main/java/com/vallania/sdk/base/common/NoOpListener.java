/*
 * UrlCallback whose handled and fallback notifications both do nothing.
 */
package com.vallania.sdk.base.common;

public final class NoOpListener implements UrlCallback {

    @Override
    public final void onUrlHandled(String url, ClickAction behavior) {
        // No-op implementation
    }

    @Override
    public final void onUrlFallback(String url, ClickAction behavior) {
        // No-op implementation
    }
}
