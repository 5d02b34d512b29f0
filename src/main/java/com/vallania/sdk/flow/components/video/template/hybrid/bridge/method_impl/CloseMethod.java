/*
 * After a close request from the page, the handler calls onClose on the callbacks and then answers
 * the page's message through ErrorResponder with a fixed success object.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * close: the page asks to close its layer; calls callbacks.onClose().
 */
public final class CloseMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "close";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // The callback runs before the reply. If onClose throws, resolve is never reached and the
        // page gets no answer.
        callbacks.onClose();
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}
