/*
 * When the page asks to close the ad, the handler calls onCloseAd and then answers the page's
 * message through ErrorResponder with a fixed success object.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * closeAd: the page asks to close the ad; calls callbacks.onCloseAd().
 */
public final class DismissMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "closeAd";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // The callback runs before the reply. If onCloseAd throws, resolve is skipped and the page
        // gets no answer.
        callbacks.onCloseAd();
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}
