/*
 * When the page reports a navigation tap, the handler calls onNavClick on the callbacks and then
 * answers the page's message through ErrorResponder with a fixed success object.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * navClick: the page's nav button was tapped; calls callbacks.onNavClick().
 */
public final class CompanionEventMethod extends HybridMethodHandler {

    @Override
    public final String getMethodName() {
        return "navClick";
    }

    @Override
    public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // The reply is sent only after onNavClick returns normally. If it throws, resolve is
        // skipped and the page gets no answer.
        callbacks.onNavClick();
        ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
    }
}
