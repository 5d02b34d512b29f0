/*
 * Wires a VideoHybridBridge into the implementing template, which must be a HybridBridgeTemplate
 * because the default method casts this to that type. The bridge becomes the template's binding, a
 * fresh HandlerRegistry replaces any previous one, and the bridge receives a progress tracker plus
 * the template's presenter as interaction listener.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.base.network.bean.HybridConfig;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeBinding;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HandlerRegistry;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.VideoHybridBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;

/**
 * Implemented by templates that can attach to the JS bridge.
 */
public interface BridgeAttachable {

    default void attachBridge(VideoHybridBridge bridge) {

        HybridBridgeTemplate host = (HybridBridgeTemplate) this;
        host.bridgeBinding = bridge;

        // The previous registry is cleared and dropped before a new one is built, so repeated
        // attaches do not stack registries.
        if (host.bridgeHelper != null) {
            host.bridgeHelper.clear();
            host.bridgeHelper = null;
        }

        if (host.bridgeBinding instanceof HybridBridgeCallbacks) {
            host.bridgeHelper = new HandlerRegistry(host.bridgeBinding);
            if (host.bridge != null) {
                host.bridge.registry = host.bridgeHelper;
            }
        } else if (host.bridge != null) {
            host.bridge.registry = null;
        }

        HybridConfig config = host.hybridTemplate != null ? host.hybridTemplate.config : null;
        // No tracker is built when the template has no bridge, and config stays null without a
        // hybrid template.
        bridge.progressTracker = host.bridge != null ? new BridgeBinding(host.bridge, config) : null;
        if (host.videoPresenter != null) {
            bridge.interactionListener = host.videoPresenter;
        }
    }
}
