package com.vallania.sdk.flow.components.video.template;

import com.vallania.sdk.flow.components.video.template.hybrid.HybridBridgeTemplate;

/**
 * Creates the overlay layer of a full-screen video: ids in the hybrid range get the HTML bridge
 * template, the others the native layer of TemplateLayerFactory (null for an unknown id).
 */
public abstract class TemplateFactory {

    public static BaseTemplateLayer create(int templateId, int orientation) {
        if (templateId >= 12990001 && templateId <= 12999999) {
            return new HybridBridgeTemplate();
        }
        return TemplateLayerFactory.create(templateId, orientation);
    }
}
