package com.vallania.sdk.base.common.webview;

import android.webkit.ValueCallback;

/**
 * Passed where a ValueCallback is required. Script results are dropped.
 */
public final class JsResultCallback implements ValueCallback<String> {

    @Override
    public void onReceiveValue(String value) {
        // the result of the evaluated script is ignored
    }

}
