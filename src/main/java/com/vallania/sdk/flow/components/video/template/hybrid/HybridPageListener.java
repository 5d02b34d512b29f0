package com.vallania.sdk.flow.components.video.template.hybrid;

import android.webkit.WebView;

/** Told when the hybrid page finished loading. */
public interface HybridPageListener {
    void onPageFinished(WebView view, String url);
}
