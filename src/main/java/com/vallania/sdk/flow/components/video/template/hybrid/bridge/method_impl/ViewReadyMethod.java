/*
 * When the page reports an impression, the handler calls onViewReady on the callbacks and then
 * answers the page's message through ErrorResponder with a fixed success object.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * imp: the page is shown and counts an impression; calls callbacks.onViewReady().
 */
public final class ViewReadyMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "imp";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // The callback runs first, and the reply goes out only if onViewReady returns without
        // throwing.
        callbacks.onViewReady();
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}
