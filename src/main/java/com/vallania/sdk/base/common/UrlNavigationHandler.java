package com.vallania.sdk.base.common;

/** Hears the SDK's own dravivan:// navigation links of a page: close, finished, failed. */
public interface UrlNavigationHandler {
    void onClose();

    void onFinishLoad();

    void onFailLoad();
}
