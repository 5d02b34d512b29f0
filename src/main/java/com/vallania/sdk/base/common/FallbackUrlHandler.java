package com.vallania.sdk.base.common;

/** The default UrlNavigationHandler: ignores the navigation links. */
public final class FallbackUrlHandler implements UrlNavigationHandler {
    @Override
    public void onClose() {
    }

    @Override
    public void onFinishLoad() {
    }

    @Override
    public void onFailLoad() {
    }
}
