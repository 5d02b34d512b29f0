package com.vallania.sdk.flow.components.video.template.style;

/**
 * Kinds of style a template component may receive (see ComponentStyleRules).
 */
public enum ComponentStyleType {
    VISIBILITY,
    CLICKABLE,
    DISPLAY_TIMING,
    LOOP_ANIMATION,
    CTA_ENTER_ANIMATION
}
