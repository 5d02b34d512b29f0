/*
 * When the page asks to stop the close countdown, the handler calls clearCloseCountDown on the
 * callbacks and then answers the page's message through ErrorResponder with a fixed success
 * object.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * clearCloseCountDown: the page stops the close countdown; calls callbacks.clearCloseCountDown().
 */
public final class PauseMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "clearCloseCountDown";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // The reply follows the callback. If clearCloseCountDown throws, resolve is never reached
        // and the page gets no answer.
        callbacks.clearCloseCountDown();
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}
