package com.vallania.sdk.flow.components.endcard.template;

/**
 * What a tap on an end card area or its CTA button does, given the tap position.
 */
public interface TemplateActions {
    void onTouchDown(float x, float y);
}
