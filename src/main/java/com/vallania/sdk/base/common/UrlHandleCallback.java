package com.vallania.sdk.base.common;

/** Hears how ClickUrlHandler handled a URL: the action that took it, or the last one that failed. */
public interface UrlHandleCallback {
    void onSuccess(HandleResult successResult);

    void onFailed(HandleResult failResult);
}
