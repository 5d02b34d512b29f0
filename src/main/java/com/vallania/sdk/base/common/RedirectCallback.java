package com.vallania.sdk.base.common;

/** Receives, once and on the main thread, where a click URL's redirects ended. */
public interface RedirectCallback {
    void onRedirect(RedirectResult redirectResult);
}
